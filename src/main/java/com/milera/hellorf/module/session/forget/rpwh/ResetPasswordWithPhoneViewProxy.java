/*
 * Sends the phone reset request. submit builds a Form from the view, validates it, shows a loading
 * view and calls the passport API's resetPassword off the main thread. Results come back on the
 * main thread. An error hides the loading view and shows a toast; success shows a toast and asks
 * the view to move on to sign-in.
 */
package com.milera.hellorf.module.session.forget.rpwh;

import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.entity.passport.SimpleResult;
import com.milera.hellorf.data.api.passport.PassportApiServiceHelper;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionViewProxy;
import com.milera.hellorf.util.ToastUtil;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ResetPasswordWithPhoneViewProxy extends BaseSessionViewProxy<ResetPasswordWithPhoneView>
{
    public ResetPasswordWithPhoneViewProxy (ResetPasswordWithPhoneView view) {
        super(view);
    }

    private SessionManager mSessionManager;
    private PassportApiServiceHelper mPassportApiServiceHelper;
    private HellorfApiService mHellorfApiService;

    /**
     * Sets up the service fields; submit uses mPassportApiServiceHelper only after isPrepared()
     * passes.
     */
    @Override
    protected void onPreDataLoadBackground () {
        super.onPreDataLoadBackground();

        mSessionManager = SessionManager.getInstance();
        mPassportApiServiceHelper = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService());
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
    }

    public void submit () {
        if (!isPrepared()) {
            return;
        }

        ResetPasswordWithPhoneView view = getView();
        if (view == null) {
            return;
        }

        // Declared final because the subscriber below captures it to pass to notifyResetSuccess.
        final ResetPasswordWithPhoneView.Form form = view.createForm();
        if (form == null) {
            return;
        }

        try {
            form.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getMessage());
            return;
        }

        view.showLoadingView();

        // resetPassword takes the phone, the password and then the SMS code, which differs from
        // the Form's field order. The request runs on the io scheduler and the callbacks run on
        // the Android main thread, so they can touch views.
        replaceDefaultSubscription(mPassportApiServiceHelper.resetPassword(form.phone, form.password, form.smsCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SimpleResult>()
                {
                    @Override
                    public void onCompleted () {

                    }

                    @Override
                    public void onError (Throwable e) {
                        // The view is fetched again because it may be gone by the time the
                        // response arrives; in that case the loading view is left as it is.
                        ResetPasswordWithPhoneView view = getView();
                        if (view == null) {
                            return;
                        }
                        view.hideLoadingView();
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                    }

                    @Override
                    public void onNext (SimpleResult result) {
                        ResetPasswordWithPhoneView view = getView();
                        if (view == null) {
                            return;
                        }

                        // If the result fails validation, RxJava's subscribe wrapper routes the
                        // exception thrown here to onError. onError then hides the loading view
                        // and shows the error message instead of the success toast.
                        result.validateOrThrow();

                        view.hideLoadingView();
                        ToastUtil.show("密码重置成功");
                        view.notifyResetSuccess(form);
                    }
                }));
    }
}
