/*
 * Runs the network side of third-party signup for SignupWithThirdView. Its service references are
 * created in onPreDataLoadBackground, and each action returns early unless isPrepared() is true
 * and a view is attached. sendSmsCodeForPhone requests an SMS code and reports success or failure
 * to the view. submitForm validates the view's FormInfo, registers the account, fetches the new
 * user's info, stores it as the session and then asks the view to redirect. Each action's
 * subscription is passed to replaceDefaultSubscription, and results are delivered on the Android
 * main thread.
 */
package com.milera.hellorf.module.session.signupwiththird;

import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.data.api.entity.passport.RegisterResult;
import com.milera.hellorf.data.api.entity.passport.RegisterResultHelper;
import com.milera.hellorf.data.api.entity.passport.SimpleResult;
import com.milera.hellorf.data.api.passport.PassportApiServiceHelper;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;
import com.milera.hellorf.module.session.BaseSessionViewProxy;
import com.milera.hellorf.util.ToastUtil;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SignupWithThirdViewProxy extends BaseSessionViewProxy<SignupWithThirdView> {

    private SessionManager mSessionManager;
    private PassportApiServiceHelper mPassportApiServiceHelper;
    private HellorfApiService mHellorfApiService;

    public SignupWithThirdViewProxy(SignupWithThirdView view) {
        super(view);
    }

    /**
     * Runs off the main thread before the actions are used; it sets the session manager and both
     * API services they depend on.
     */
    @Override
    protected void onPreDataLoadBackground() {
        super.onPreDataLoadBackground();
        mSessionManager = SessionManager.getInstance();
        mPassportApiServiceHelper = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService());
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
    }

    public void sendSmsCodeForPhone(String phone) {
        if (!isPrepared()) {
            return;
        }
        SignupWithThirdView view = getView();
        if (view == null) {
            return;
        }
        // The request runs on the io scheduler and its callbacks run on the main thread, so they
        // can touch the view directly.
        Subscription subscription = mPassportApiServiceHelper.sendSMSCode(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SimpleResult>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The view may have gone while the request was in flight, so it is fetched
                        // again instead of reusing the one captured earlier.
                        SignupWithThirdView view = getView();
                        if (view == null) {
                            return;
                        }
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                        view.notifySmsCodeSendResult(false);
                    }

                    @Override
                    public void onNext(SimpleResult result) {
                        SignupWithThirdView view = getView();
                        if (view == null) {
                            return;
                        }
                        // If the result fails validation, RxJava's subscribe sends the thrown
                        // exception to onError, which shows the message and reports the send as
                        // failed.
                        result.validateOrThrow();
                        view.notifySmsCodeSendResult(true);
                    }

                });
        // The subscription is registered with the base proxy through replaceDefaultSubscription.
        replaceDefaultSubscription(subscription);
    }

    public void submitForm() {
        if (!isPrepared()) {
            return;
        }
        SignupWithThirdView view = getView();
        if (view == null) {
            return;
        }
        SignupWithThirdView.FormInfo formInfo = view.createFormInfo();
        if (formInfo == null) {
            return;
        }
        // Invalid input is reported with a toast before any loading view or request, so nothing is
        // left to hide.
        try {
            formInfo.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getMessage());
            return;
        }

        view.showLoadingView();

        // Signup and the user-info lookup run as one chain. An error in either step ends in the
        // same onError, which hides the loading view.
        Subscription subscription = mPassportApiServiceHelper.signup(
                formInfo.thirdId,
                formInfo.phone, -1, formInfo.username,
                formInfo.password, formInfo.smsCode)
                .flatMap(new Func1<RegisterResultHelper, Observable<ApiResponse<User>>>() {
                    @Override
                    public Observable<ApiResponse<User>> call(RegisterResultHelper helper) {
                        // Both checks throw inside flatMap, and RxJava turns the thrown exception
                        // into onError, so getUserInfo runs only for a valid registration with a
                        // user id.
                        helper.validateOrThrow();
                        RegisterResult registerResult = RegisterResult.create(helper);
                        registerResult.validateOrThrow();
                        return mHellorfApiService.getUserInfo(registerResult.userId);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<User>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        SignupWithThirdView view = getView();
                        if (view == null) {
                            return;
                        }
                        // Paired with showLoadingView in submitForm, so the loading view is
                        // cleared on every failure path that still has a view.
                        view.hideLoadingView();
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                    }

                    @Override
                    public void onNext(ApiResponse<User> response) {
                        SignupWithThirdView view = getView();
                        if (view == null) {
                            return;
                        }
                        // This is checked before hiding the loading view. On failure, RxJava
                        // routes the exception to onError, which hides the view and shows the
                        // message, so the session is stored only for a valid response.
                        response.validateOrThrow();
                        view.hideLoadingView();
                        // The session is set before redirecting so that the redirect target sees
                        // the signed-in user.
                        mSessionManager.setSession(response.data);
                        notifyRedirect();
                    }

                });
        replaceDefaultSubscription(subscription);
    }

    @Override
    public boolean notifyRedirect() {
        if (!isPrepared()) {
            return false;
        }
        BaseSessionView view = getView();
        if (view == null) {
            return false;
        }
        return view.directToSigninViewWithRedirect();
    }

}
