/*
 * Runs the phone recovery step for a ForgetWithPhoneView. onPreDataLoadBackground obtains the
 * passport API helper; sendSmsCodeForPhone requests a code and reports success or failure to the
 * view; submit validates the Form, asks the server to check phone and code, then moves on to the
 * reset screen. Both requests run on the io scheduler, deliver on the main thread, and look the
 * view up again there because it may have gone away.
 */
package com.milera.hellorf.module.session.forget.phone;

import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.entity.passport.PhoneSmsCodeResult;
import com.milera.hellorf.data.api.entity.passport.SimpleResult;
import com.milera.hellorf.data.api.passport.PassportApiServiceHelper;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionViewProxy;
import com.milera.hellorf.util.ToastUtil;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgetWithPhoneViewProxy extends BaseSessionViewProxy<ForgetWithPhoneView> {

    private SessionManager mSessionManager;
    private PassportApiServiceHelper mPassportApiServiceHelper;
    private HellorfApiService mHellorfApiService;

    public ForgetWithPhoneViewProxy(ForgetWithPhoneView view) {
        super(view);
    }

    @Override
    protected void onPreDataLoadBackground() {
        super.onPreDataLoadBackground();
        mSessionManager = SessionManager.getInstance();
        // Assigned only here, so both public methods check isPrepared before using the helper.
        mPassportApiServiceHelper = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService());
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
    }

    // 获取验证码
    public void sendSmsCodeForPhone(String phoneNumber) {
        // Returns early when not prepared or when no view is attached.
        if (!isPrepared()) {
            return;
        }
        ForgetWithPhoneView view = getView();
        if (view == null) {
            return;
        }
        Subscription s = mPassportApiServiceHelper.sendSMSCode(phoneNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SimpleResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ForgetWithPhoneView view = getView();
                        if (view == null) {
                            return;
                        }
                        // A failed send shows the error text and reports false to the view.
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                        view.notifySmsCodeSendResult(false);
                    }

                    @Override
                    public void onNext(SimpleResult result) {
                        ForgetWithPhoneView view = getView();
                        if (view == null) {
                            return;
                        }
                        // A result that fails validateOrThrow is routed by RxJava to onError
                        // above, so the view then gets false instead of true.
                        result.validateOrThrow();
                        view.notifySmsCodeSendResult(true);
                    }
                });
        replaceDefaultSubscription(s);
    }

    /**
     * Validation failures show a toast and stop before any request is made.
     */
    public void submit() {
        if (!isPrepared()) {
            return;
        }
        final ForgetWithPhoneView view = getView();
        if (view == null) {
            return;
        }
        final ForgetWithPhoneView.Form form = view.createForm();
        if (form == null) {
            return;
        }

        try {
            form.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getMessage());
            return;
        }

        // The loading view stays until onError or onNext hides it.
        view.showLoadingView();
        Subscription s = mPassportApiServiceHelper.validateSmsCode(form.phone, form.smsCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PhoneSmsCodeResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ForgetWithPhoneView view = getView();
                        if (view == null) {
                            return;
                        }
                        view.hideLoadingView();
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                    }

                    @Override
                    public void onNext(PhoneSmsCodeResult result) {
                        ForgetWithPhoneView view = getView();
                        if (view == null) {
                            return;
                        }
                        // If the result fails validateOrThrow, RxJava sends the exception to
                        // onError, which hides the loading view and toasts it, so directToNextView
                        // runs only for a valid result.
                        result.validateOrThrow();
                        view.hideLoadingView();
                        // form is the final local captured from submit, so the next screen gets
                        // exactly the phone and code that were checked.
                        view.directToNextView(form);
                    }
                });
        replaceDefaultSubscription(s);
    }
}
