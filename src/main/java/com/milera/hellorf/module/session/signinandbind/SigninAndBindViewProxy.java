/*
 * Signs a user in with a username and password, sending along the third-party id and site id that
 * the bind screen received, then loads that user and starts the session. The passport sign-in and
 * the user lookup are chained in one observable with flatMap, so one loading view and one pair of
 * callbacks cover both requests, and a failure in either lands in onError. The service fields are
 * set in onPreDataLoadBackground, and submit checks isPrepared before using them. notifyRedirect
 * is overridden to hand the redirect to the view's directToSigninViewWithRedirect.
 */
package com.milera.hellorf.module.session.signinandbind;

import com.okandroid.boot.lang.Log;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.data.api.entity.passport.LoginResult;
import com.milera.hellorf.data.api.entity.passport.LoginResultHelper;
import com.milera.hellorf.data.api.passport.PassportApiService;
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

public class SigninAndBindViewProxy extends BaseSessionViewProxy<SigninAndBindView> {
    private static final String TAG = "SigninAndBindViewProxy";

    private SessionManager mSessionManager;
    private HellorfApiService mHellorfApiService;
    private PassportApiServiceHelper mPassportApiServiceHelper;

    public SigninAndBindViewProxy(SigninAndBindView view) {
        super(view);
    }

    @Override
    protected void onPreDataLoadBackground() {
        super.onPreDataLoadBackground();

        mSessionManager = SessionManager.getInstance();
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();

        PassportApiService passportApiService = ApiServiceManager.getInstance().getPassportApiService();
        mPassportApiServiceHelper = new PassportApiServiceHelper(passportApiService);
    }

    /**
     * Does nothing unless the proxy is prepared, the view is resumed and the form is non-null; a
     * form that fails validation only toasts its message.
     */
    public void submit() {
        if (!isPrepared()) {
            return;
        }
        SigninAndBindView view = getResumedView();
        if (view == null) {
            return;
        }

        SigninAndBindView.FormInfo form = view.createFormInfo();
        if (form == null) {
            return;
        }
        try {
            form.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getLocalizedMessage());
            return;
        }

        view.showLoadingView();

        Log.d(TAG + " signIn with " + form.username);

        // Unlike plain sign-in, the third-party id and site id are sent together with the
        // credentials.
        replaceDefaultSubscription(mPassportApiServiceHelper.signin(form.username, form.password, form.thirdId, form.siteId)
                .flatMap(new Func1<LoginResultHelper, Observable<ApiResponse<User>>>() {
                    @Override
                    public Observable<ApiResponse<User>> call(LoginResultHelper loginResultHelper) {
                        // A LoginResult that fails validation throws inside flatMap, and RxJava
                        // turns that into onError, so getUserInfo is only called with a validated
                        // userId.
                        LoginResult result = LoginResult.create(loginResultHelper);
                        result.validateOrThrow();
                        return mHellorfApiService.getUserInfo(result.userId);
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
                        SigninAndBindView view = getView();
                        if (view == null) {
                            return;
                        }

                        view.hideLoadingView();
                        // ThrowableMessage turns an error from either request into the toast text.
                        String errorMessage = ThrowableMessage.getErrorMessage(e);
                        ToastUtil.show(errorMessage);
                    }

                    @Override
                    public void onNext(ApiResponse<User> response) {
                        SigninAndBindView view = getView();
                        if (view == null) {
                            return;
                        }

                        // A response that fails validation skips the session update; the exception
                        // reaches onError, which hides the loading view.
                        response.validateOrThrow();
                        view.hideLoadingView();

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
        return view.directToSigninViewWithRedirect();
    }
}
