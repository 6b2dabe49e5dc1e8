/*
 * Drives the passport-completion flow. After its background preload obtains the session manager
 * and API services, it sends SMS codes and submits the signup form. On success it stores the new
 * session and asks the view to redirect. Each request runs on the io scheduler, delivers on the
 * main thread and is installed through replaceDefaultSubscription. Both request methods return
 * early unless isPrepared() holds and a view is attached, and the callbacks recheck the view
 * because it may be gone by the time a response arrives.
 */
package com.milera.hellorf.module.session.perfectpassport;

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

public class PerfectPassportViewProxy extends BaseSessionViewProxy<PerfectPassportView> {

    private PassportApiServiceHelper mPassportApiServiceHelper;
    private HellorfApiService mHellorfApiService;
    private SessionManager mSessionManager;

    public PerfectPassportViewProxy(PerfectPassportView view) {
        super(view);
    }

    /**
     * These fields stay null until this runs; sendSmsCodeForPhone and submitForm use them only
     * after passing isPrepared().
     */
    @Override
    protected void onPreDataLoadBackground() {
        super.onPreDataLoadBackground();
        mSessionManager = SessionManager.getInstance();
        mPassportApiServiceHelper = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService());
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
    }

    public void sendSmsCodeForPhone(String phone) {
        if (! isPrepared()) {
            return;
        }

        PerfectPassportView view = getView();
        if (view == null) {
            return;
        }

        replaceDefaultSubscription(mPassportApiServiceHelper.sendSMSCode(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SimpleResult>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        PerfectPassportView view = getView();
                        if (view == null) {
                            return;
                        }
                        // On any failure the derived message is toasted and the view is told the
                        // send failed, so its SMS helper can react.
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                        view.notifySmsCodeSendResult(false);
                    }

                    @Override
                    public void onNext(SimpleResult simpleResult) {
                        PerfectPassportView view = getView();
                        if (view == null) {
                            return;
                        }
                        // If the result does not validate, the throw leaves onNext and the
                        // subscriber wrapper routes it to onError, so the view receives false
                        // instead of true.
                        simpleResult.validateOrThrow();
                        view.notifySmsCodeSendResult(true);
                    }
                }));
    }

    public void submitForm() {
        if (! isPrepared()) {
            return;
        }

        PerfectPassportView view = getView();
        if (view == null) {
            return;
        }

        PerfectPassportView.FormInfo formInfo = view.createFormInfo();
        if (formInfo == null) {
            return;
        }

        try {
            // Local validation runs before any network work. Its message is toasted, and no
            // loading view is shown.
            formInfo.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getMessage());
            return;
        }

        // Shown here; it is hidden in onError, or once the user response validates.
        view.showLoadingView();
        replaceDefaultSubscription(mPassportApiServiceHelper.signup(null, formInfo.phone,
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
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        PerfectPassportView view = getView();
                        if (view == null) {
                            return;
                        }
                        view.hideLoadingView();
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                    }

                    @Override
                    public void onNext(ApiResponse<User> userApiResponse) {
                        PerfectPassportView view = getView();
                        if (view == null) {
                            return;
                        }
                        // As in the SMS path, an invalid response throws out of onNext into
                        // onError, which hides the loading view and toasts. The session is set
                        // only after validation passes.
                        userApiResponse.validateOrThrow();
                        view.hideLoadingView();

                        // The session is stored before notifyRedirect, whose result is ignored
                        // here.
                        mSessionManager.setSession(userApiResponse.data);
                        notifyRedirect();
                    }
                }));

    }

    @Override
    public boolean notifyRedirect() {
        // Returns false without redirecting when the proxy is not prepared or no view is attached.
        // Otherwise the result is whatever the view's directToSigninViewWithRedirect returns.
        if (! isPrepared()) {
            return false;
        }

        BaseSessionView view = getView();
        if (view == null) {
            return false;
        }

        return view.directToSigninViewWithRedirect();
    }
}
