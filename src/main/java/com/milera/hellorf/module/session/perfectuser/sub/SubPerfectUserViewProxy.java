/*
 * Drives the personal variant of the profile-completion form: it asks for SMS codes and submits
 * the user's name, plus a new phone when one was entered, reporting to a SubPerfectUserView.
 * Service fields are filled in onPreDataLoadBackground, and each public method returns early
 * unless isPrepared() holds and a view is attached. Requests run on the io scheduler and results
 * come back on the Android main thread, where each callback fetches the view again since it may be
 * gone. After a successful submit the returned user becomes the session, and notifyRedirect sends
 * type 1 users to card upload and everyone else through the base redirect.
 */
package com.milera.hellorf.module.session.perfectuser.sub;

import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.HellorfApiServiceHelper;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.data.api.entity.passport.PhoneSmsCodeResult;
import com.milera.hellorf.data.api.entity.passport.SimpleResult;
import com.milera.hellorf.data.api.passport.PassportApiServiceHelper;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionViewProxy;
import com.milera.hellorf.util.ToastUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SubPerfectUserViewProxy extends BaseSessionViewProxy<SubPerfectUserView> {
    /**
     * Null until onPreDataLoadBackground runs.
     */
    private SessionManager mSessionManager;
    private PassportApiServiceHelper mPassportApiServiceHelper;
    private HellorfApiService mHellorfApiService;

    public SubPerfectUserViewProxy(SubPerfectUserView view) {
        super(view);
    }

    @Override
    protected void onPreDataLoadBackground() {
        super.onPreDataLoadBackground();

        mSessionManager = SessionManager.getInstance();
        mPassportApiServiceHelper = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService());
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
    }

    /**
     * Sends a code to phone and reports through notifySmsCodeSendResult: false after an error
     * toast, true once the reply validates.
     */
    public void sendSmsCodeForPhone(String phone) {
        if (!isPrepared()) {
            return;
        }
        SubPerfectUserView view = getView();
        if (view == null) {
            return;
        }
        replaceDefaultSubscription(mPassportApiServiceHelper
                .sendSMSCode(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SimpleResult>() {
                               @Override
                               public void onCompleted() {

                               }

                               @Override
                               public void onError(Throwable e) {
                                   SubPerfectUserView view = getView();
                                   if (view == null) {
                                       return;
                                   }
                                   ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                                   view.notifySmsCodeSendResult(false);
                               }

                               @Override
                               public void onNext(SimpleResult result) {
                                   SubPerfectUserView view = getView();
                                   if (view == null) {
                                       return;
                                   }
                                   // In RxJava 1 a throw from onNext is routed to onError, so a
                                   // rejected reply is toasted and reported as false, never as
                                   // true.
                                   result.validateOrThrow();
                                   view.notifySmsCodeSendResult(true);
                               }
                           }
                ));
    }

    /**
     * Collects and validates the form, then updates the profile directly for a known phone, or
     * after a successful SMS check for a new one; success stores the session and redirects.
     */
    public void submitForm() {
        if (!isPrepared()) {
            return;
        }
        SubPerfectUserView view = getView();
        if (view == null) {
            return;
        }
        SubPerfectUserView.FormInfo formInfo = view.createFormInfo();
        if (formInfo == null) {
            return;
        }

        // On a local validation failure the message is toasted, and no loading view or request
        // follows.
        try {
            formInfo.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getLocalizedMessage());
            return;
        }

        // Final so the flatMap function can use it. Only the name and type 1 are sent, plus the
        // mobile when the phone is new.
        final HellorfApiServiceHelper.UpdateUserInfoParamsBuilder builder = new HellorfApiServiceHelper.UpdateUserInfoParamsBuilder();
        builder.setName(formInfo.username)
                .setType(1);
        if (!formInfo.hasOldPhone) {
            builder.setMobile(formInfo.phone);
        }

        // Both subscribers hide this again, in onError and after validation in onNext.
        view.showLoadingView();
        if (formInfo.hasOldPhone) {
            // Known phone: the update runs with no SMS step. The final argument is false here and
            // true in the company proxy.
            replaceDefaultSubscription(HellorfApiServiceHelper
                    .updateAndGetUserInfo(mHellorfApiService, mSessionManager.getSessionUserId(), builder.build(), false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ApiResponse<User>>() {
                                   @Override
                                   public void onCompleted() {

                                   }

                                   @Override
                                   public void onError(Throwable e) {
                                       SubPerfectUserView view = getView();
                                       if (view == null) {
                                           return;
                                       }
                                       view.hideLoadingView();
                                       ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                                   }

                                   @Override
                                   public void onNext(ApiResponse<User> result) {
                                       SubPerfectUserView view = getView();
                                       if (view == null) {
                                           return;
                                       }
                                       // Validating first means a rejected response neither hides
                                       // the loading view here nor replaces the session; onError
                                       // then hides it and shows the message.
                                       result.validateOrThrow();
                                       view.hideLoadingView();
                                       mSessionManager.setSession(result.data);
                                       notifyRedirect();
                                   }
                               }
                    ));
        } else {
            // New phone: flatMap calls the function only after validateSmsCode emits, so the
            // update is built and sent only for a code the service accepted. A throw from
            // validateOrThrow inside it skips the update and reaches onError.
            replaceDefaultSubscription(mPassportApiServiceHelper
                    .validateSmsCode(formInfo.phone, formInfo.smsCode)
                    .flatMap(new Func1<PhoneSmsCodeResult, Observable<ApiResponse<User>>>() {
                        @Override
                        public Observable<ApiResponse<User>> call(PhoneSmsCodeResult result) {
                            result.validateOrThrow();
                            return HellorfApiServiceHelper.updateAndGetUserInfo(mHellorfApiService,
                                    mSessionManager.getSessionUserId(), builder.build(), false);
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
                                       SubPerfectUserView view = getView();
                                       if (view == null) {
                                           return;
                                       }
                                       view.hideLoadingView();
                                       ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                                   }

                                   @Override
                                   public void onNext(ApiResponse<User> result) {
                                       SubPerfectUserView view = getView();
                                       if (view == null) {
                                           return;
                                       }
                                       result.validateOrThrow();
                                       view.hideLoadingView();
                                       mSessionManager.setSession(result.data);
                                       notifyRedirect();
                                   }
                               }
                    ));
        }
    }

    /**
     * Returns false if not prepared or if the view is gone.
     */
    @Override
    public boolean notifyRedirect() {
        if (!isPrepared()) {
            return false;
        }
        SubPerfectUserView view = getView();
        if (view == null) {
            return false;
        }

        // type 1 users continue to the user card upload page
        if (mSessionManager.isSessionValid() && mSessionManager.getSession().hellorfUser.type == 1) {
            // Both steps always run, since each is assigned before they are combined; the |
            // returns true if either the start or the close succeeded. The base redirect is
            // skipped for these users.
            boolean directResult = view.directToUploadUserCardView();
            boolean closeSelfResult = view.closeSelf();
            return directResult | closeSelfResult;
        }

        // Other users take the base redirect, and the view closes only if that redirect reports
        // success.
        boolean redirectResult = super.notifyRedirect();
        if (redirectResult) {
            view.closeSelf();
        }
        return redirectResult;
    }
}
