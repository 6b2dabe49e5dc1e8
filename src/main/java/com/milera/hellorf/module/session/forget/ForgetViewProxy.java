/*
 * Drives the forgot-password entry step for a ForgetView. onPreDataLoadBackground fetches the API
 * helpers, and submit reads the view's Form, validates it, then branches: a phone number goes
 * straight to the phone screen, while an email first triggers a reset-password email request whose
 * success navigates to the email screen. Responses arrive on the main thread and look the view up
 * again, since it may be gone by then.
 */
package com.milera.hellorf.module.session.forget;

import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.entity.passport.PhoneSmsCodeResult;
import com.milera.hellorf.data.api.passport.PassportApiServiceHelper;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionViewProxy;
import com.milera.hellorf.util.ToastUtil;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgetViewProxy extends BaseSessionViewProxy<ForgetView> {

    private SessionManager mSessionManager;
    private PassportApiServiceHelper mPassportApiServiceHelper;
    private HellorfApiService mHellorfApiService;

    public ForgetViewProxy(ForgetView view) {
        super(view);
    }

    @Override
    protected void onPreDataLoadBackground() {
        super.onPreDataLoadBackground();
        // These helpers are assigned only here, so submit and submitWithEmail check isPrepared
        // before using them.
        mSessionManager = SessionManager.getInstance();
        mPassportApiServiceHelper = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService());
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
    }

    /**
     * Returns true once navigation has started or the email request has been sent off, and false
     * on any early stop or on a validation failure, which is shown as a toast.
     */
    public boolean submit() {
        if (!isPrepared()) {
            return false;
        }
        ForgetView view = getView();
        if (view == null) {
            return false;
        }
        ForgetView.Form form = view.createForm();
        if (form == null) {
            return false;
        }
        try {
            form.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getLocalizedMessage());
            return false;
        }
        // Phone is tested first, so an id matching both patterns takes the phone route; the last
        // branch is not reached after validateOrThrow passed, because that check demands one of
        // the two patterns.
        if (RegexUtil.isPhoneNumber(form.signinId)) {
            return view.directNextWithPhone(form);
        } else if (RegexUtil.isEmail(form.signinId)) {
            return submitWithEmail(form);
        } else {
            new IllegalAccessError("error signinId: " + form.signinId).printStackTrace();
            return false;
        }
    }

    private boolean submitWithEmail(final ForgetView.Form form) {
        if (!isPrepared()) {
            return false;
        }
        final ForgetView view = getView();
        if (view == null) {
            return false;
        }
        // The loading view stays up until onError or onNext hides it.
        view.showLoadingView();
        // The request runs on the io scheduler and this subscriber is called on the main thread,
        // where the view can be touched.
        Subscription s = mPassportApiServiceHelper.sendResetPasswordEmail(form.signinId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PhoneSmsCodeResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ForgetView view = getView();
                        if (view == null) {
                            return;
                        }
                        view.hideLoadingView();
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                    }

                    @Override
                    public void onNext(PhoneSmsCodeResult result) {
                        ForgetView view = getView();
                        if (view == null) {
                            return;
                        }
                        // If validateOrThrow throws here, RxJava routes the exception to onError,
                        // which hides the loading view and toasts the message, so navigation
                        // happens only for a valid result.
                        result.validateOrThrow();
                        view.hideLoadingView();
                        view.directNextWithEmail(form);
                    }
                });
        replaceDefaultSubscription(s);
        return true;
    }
}
