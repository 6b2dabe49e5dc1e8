/*
 * Sends the feedback text to the API under the session's user id. submit checks readiness, reads
 * and validates the form from the view, and shows loading. It then sends the request on an IO
 * thread and handles the reply on the main thread. Session and API service come from their
 * managers in the constructor when both are initialized, or later from onPreDataLoadBackground.
 */
package com.milera.hellorf.module.feedback;

import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.util.ToastUtil;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedbackViewProxy extends BaseViewProxy<FeedbackView> {
    private SessionManager mSessionManager;
    private HellorfApiService mHellorfApiService;

    public FeedbackViewProxy(FeedbackView view) {
        super(view);

        if (SessionManager.isInit() && ApiServiceManager.isInit()) {
            mSessionManager = SessionManager.getInstance();
            mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
            setPreDataPrepared(true);
        }
    }

    @Override
    protected void onPreDataLoadBackground() {
        mSessionManager = SessionManager.getInstance();
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
    }

    public void submit() {
        if (!isPrepared()) {
            return;
        }

        FeedbackView view = getView();
        if (view == null) {
            return;
        }

        FeedbackView.FeedbackForm feedbackForm = view.getFeedbackForm();
        if (feedbackForm == null) {
            return;
        }

        try {
            feedbackForm.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getLocalizedMessage());
            return;
        }

        // Loading is shown only after validation passes, so a rejected form never leaves the
        // loading view up.
        view.showLoadingView();

        // The request carries the session's user id and the validated content.
        Subscription subscription = mHellorfApiService.sendFeedback(mSessionManager.getSessionUserId(), feedbackForm.content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The view is fetched again because it may be gone by the time the reply
                        // arrives; if it is, the error is dropped.
                        FeedbackView view = getView();
                        if (view == null) {
                            return;
                        }
                        view.hideLoadingView();
                        ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                    }

                    @Override
                    public void onNext(ApiResponse apiResponse) {
                        // Same re-check as in onError; the reply is dropped if the view is gone.
                        FeedbackView view = getView();
                        if (view == null) {
                            return;
                        }

                        // A failing response throws here, and RxJava routes that to onError, which
                        // hides loading and toasts the error instead of closing the screen.
                        apiResponse.validateOrThrow();

                        view.hideLoadingView();
                        ToastUtil.show("反馈提交成功");
                        view.closeSelf();
                    }
                });
        // The new request's subscription is handed to the base proxy in place of its previous
        // default one.
        replaceDefaultSubscription(subscription);
    }

}
