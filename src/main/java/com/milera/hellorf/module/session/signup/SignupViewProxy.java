/*
 * Drives the signup screen's network work: it sends the SMS code, submits the form, loads the new
 * user's profile, stores it as the session and then redirects. Services are fetched in
 * onPreDataLoadBackground, and sendSmsCodeForPhone, submitForm and notifyRedirect each return
 * early unless isPrepared() holds and a view is attached. Both requests go through
 * replaceDefaultSubscription, run on the io scheduler and deliver results on the main thread,
 * where the view is looked up again because it may have gone.
 */
package com.milera.hellorf.module.session.signup;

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
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SignupViewProxy extends BaseSessionViewProxy<SignupView> {

    /**
     * These three fields are assigned only in onPreDataLoadBackground and stay null before it
     * runs.
     */
    private PassportApiServiceHelper mPassportApiServiceHelper;
    private HellorfApiService mHellorfApiService;
    private SessionManager mSessionManager;

    public SignupViewProxy(SignupView signupView) {
        super(signupView);
    }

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
        SignupView view = getView();
        if (view == null) {
            return;
        }
        replaceDefaultSubscription(mPassportApiServiceHelper.sendSMSCode(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SimpleResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        SignupView view = getView();
                        if (view == null) {
                            return;
                        }
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                        view.notifySmsCodeSendResult(false);
                    }

                    @Override
                    public void onNext(SimpleResult simpleResult) {
                        SignupView view = getView();
                        if (view == null) {
                            return;
                        }
                        // An exception thrown here is routed by RxJava's subscriber wrapper to
                        // onError, which shows the message and reports false to the view.
                        simpleResult.validateOrThrow();
                        view.notifySmsCodeSendResult(true);
                    }
                }));
    }

    public void submitForm() {
        if (!isPrepared()) {
            return;
        }
        SignupView view = getView();
        if (view == null) {
            return;
        }
        // A null result means the view's content is gone, so nothing is validated or sent.
        SignupView.FormInfo formInfo = view.createFormInfo();
        if (formInfo == null) {
            return;
        }
        // A local validation failure shows only a toast; the loading view is shown only after
        // validation passes, so this path needs no hide.
        try {
            formInfo.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getMessage());
            return;
        }
        view.showLoadingView();
        replaceDefaultSubscription(mPassportApiServiceHelper.signup(formInfo.thirdId, formInfo.phone,
                formInfo.oldUserId, formInfo.username, formInfo.password, formInfo.smsCode)
                .flatMap(new Func1<RegisterResultHelper, Observable<ApiResponse<User>>>() {
                    @Override
                    public Observable<ApiResponse<User>> call(RegisterResultHelper registerResultHelper) {
                        registerResultHelper.validateOrThrow();
                        RegisterResult registerResult = RegisterResult.create(registerResultHelper);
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
                        SignupView view = getView();
                        if (view == null) {
                            return;
                        }
                        // Every failure, whether from registration, conversion, the profile fetch
                        // or the response check, hides the loading view before the toast.
                        view.hideLoadingView();
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                    }

                    @Override
                    public void onNext(ApiResponse<User> response) {
                        SignupView view = getView();
                        if (view == null) {
                            return;
                        }
                        // The response is checked before the loading view is hidden; if it throws,
                        // onError hides the view and shows the message instead.
                        response.validateOrThrow();
                        view.hideLoadingView();
                        // Only a validated user reaches the session store, and the redirect
                        // follows it.
                        mSessionManager.setSession(response.data);
                        notifyRedirect();
                    }
                }));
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
        // The result comes from the view's directToSigninViewWithRedirect; it is false when the
        // proxy is unprepared or detached.
        return view.directToSigninViewWithRedirect();
    }

}
