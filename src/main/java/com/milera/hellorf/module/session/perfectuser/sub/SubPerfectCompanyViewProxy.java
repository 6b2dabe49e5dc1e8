/*
 * Drives the company variant of the profile-completion form: it requests SMS codes and submits the
 * form, reporting back to a SubPerfectCompanyView. The three service fields are filled in
 * onPreDataLoadBackground, and each public method returns early unless isPrepared() holds and a
 * view is still attached. Network work runs on the io scheduler and callbacks run on the Android
 * main thread, where each callback fetches the view again because it may be gone by then. A
 * successful submit stores the returned user as the session and then calls notifyRedirect, which
 * closes the view only when the base redirect succeeds.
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

public class SubPerfectCompanyViewProxy extends BaseSessionViewProxy<SubPerfectCompanyView> {
    /**
     * Set in onPreDataLoadBackground, not in the constructor, so these stay null until that step
     * has run.
     */
    private SessionManager mSessionManager;
    private PassportApiServiceHelper mPassportApiServiceHelper;
    private HellorfApiService mHellorfApiService;

    public SubPerfectCompanyViewProxy(SubPerfectCompanyView view) {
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
     * Asks the passport service to send a code to phone and reports the outcome through
     * notifySmsCodeSendResult: false after an error toast, true once the reply validates.
     */
    public void sendSmsCodeForPhone(String phone) {
        if (!isPrepared()) {
            return;
        }
        SubPerfectCompanyView view = getView();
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
                                   SubPerfectCompanyView view = getView();
                                   if (view == null) {
                                       return;
                                   }
                                   ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                                   view.notifySmsCodeSendResult(false);
                               }

                               @Override
                               public void onNext(SimpleResult result) {
                                   SubPerfectCompanyView view = getView();
                                   if (view == null) {
                                       return;
                                   }
                                   // Validation comes before the success notice; in RxJava 1 a
                                   // throw from onNext is routed to onError, so a rejected reply
                                   // is toasted and reported as false, never as true.
                                   result.validateOrThrow();
                                   view.notifySmsCodeSendResult(true);
                               }
                           }
                ));
    }

    /**
     * Reads the form from the view and validates it locally, then sends the update: directly when
     * the user already has a phone, or only after the SMS code checks out when a new phone was
     * entered.
     */
    public void submitForm() {
        if (!isPrepared()) {
            return;
        }
        SubPerfectCompanyView view = getView();
        if (view == null) {
            return;
        }
        SubPerfectCompanyView.FormInfo formInfo = view.createFormInfo();
        // A null form means the view could not build one, so nothing is sent and no loading view
        // is shown.
        if (formInfo == null) {
            return;
        }

        // A local validation failure stops here with the exception message as a toast, before any
        // loading view or request.
        try {
            formInfo.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getMessage());
            return;
        }

        // Final because the flatMap function below reads it, and build() there runs only after the
        // SMS code is accepted. The company name goes in as the name and the person's name as the
        // contact, and type is 2 where the personal form sends 1.
        final HellorfApiServiceHelper.UpdateUserInfoParamsBuilder builder = new HellorfApiServiceHelper.UpdateUserInfoParamsBuilder();
        builder.setName(formInfo.companyName)
                .setCantact(formInfo.username)
                .setCardNo1(formInfo.cardNo1)
                .setType(2);
        // The mobile is sent only for a newly entered phone; an existing phone is not sent again.
        if (!formInfo.hasOldPhone) {
            builder.setMobile(formInfo.phone);
        }

        // Every path after this point must hide the loading view again; both subscribers do so, in
        // onError and in onNext.
        view.showLoadingView();
        if (formInfo.hasOldPhone) {
            // Known phone: there is no SMS step, just the update-and-fetch call. Its final
            // argument is true here, where the personal proxy passes false.
            replaceDefaultSubscription(HellorfApiServiceHelper
                    .updateAndGetUserInfo(mHellorfApiService, mSessionManager.getSessionUserId(), builder.build(), true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ApiResponse<User>>() {
                                   @Override
                                   public void onCompleted() {

                                   }

                                   @Override
                                   public void onError(Throwable e) {
                                       SubPerfectCompanyView view = getView();
                                       if (view == null) {
                                           return;
                                       }
                                       view.hideLoadingView();
                                       ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                                   }

                                   @Override
                                   public void onNext(ApiResponse<User> result) {
                                       SubPerfectCompanyView view = getView();
                                       if (view == null) {
                                           return;
                                       }
                                       // Checked before hideLoadingView and setSession, so a
                                       // rejected response stores nothing; the throw is routed to
                                       // onError, which hides the loading view and shows the
                                       // message.
                                       result.validateOrThrow();
                                       view.hideLoadingView();
                                       mSessionManager.setSession(result.data);
                                       notifyRedirect();
                                   }
                               }
                    ));
        } else {
            // New phone: flatMap calls the function only with the result of validateSmsCode, so
            // the update is built and sent only after that step emits; a throw from
            // validateOrThrow inside it skips the update and reaches onError.
            replaceDefaultSubscription(mPassportApiServiceHelper
                    .validateSmsCode(formInfo.phone, formInfo.smsCode)
                    .flatMap(new Func1<PhoneSmsCodeResult, Observable<ApiResponse<User>>>() {
                        @Override
                        public Observable<ApiResponse<User>> call(PhoneSmsCodeResult result) {
                            result.validateOrThrow();
                            return HellorfApiServiceHelper.updateAndGetUserInfo(mHellorfApiService,
                                    mSessionManager.getSessionUserId(), builder.build(), true);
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
                                       SubPerfectCompanyView view = getView();
                                       if (view == null) {
                                           return;
                                       }
                                       view.hideLoadingView();
                                       ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                                   }

                                   @Override
                                   public void onNext(ApiResponse<User> result) {
                                       SubPerfectCompanyView view = getView();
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
     * Returns false without redirecting if not prepared or if the view is gone; otherwise it
     * defers to the base redirect and closes the view only when that returned true.
     */
    @Override
    public boolean notifyRedirect() {
        if (!isPrepared()) {
            return false;
        }
        SubPerfectCompanyView view = getView();
        if (view == null) {
            return false;
        }

        boolean redirectResult = super.notifyRedirect();
        if (redirectResult) {
            view.closeSelf();
        }
        return redirectResult;
    }
}
