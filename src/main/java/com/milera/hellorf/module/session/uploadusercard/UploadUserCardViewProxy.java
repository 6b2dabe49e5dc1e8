/*
 * Holds the front and back files the user picked, pushes their previews back to the view, and on
 * submit runs four network calls in order: upload front, upload back, user check, user info. On
 * success it stores the returned user in the session and redirects, closing the view if the
 * redirect was handled. Dependencies are taken in the constructor when all three managers are
 * initialised, which also marks pre-data as prepared; otherwise they are fetched in
 * onPreDataLoadBackground. Every public entry point returns early until the proxy is prepared and
 * a view is attached.
 */
package com.milera.hellorf.module.session.uploadusercard;

import android.net.Uri;

import com.okandroid.boot.data.AppIDManager;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.HellorfApiServiceHelper;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.CardUploadResult;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.data.api.entity.UserCheck;
import com.milera.hellorf.data.api.passport.PassportApiServiceHelper;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.module.session.BaseSessionView;
import com.milera.hellorf.module.session.BaseSessionViewProxy;
import com.milera.hellorf.util.ToastUtil;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UploadUserCardViewProxy extends BaseSessionViewProxy<UploadUserCardView> {

    private static final String TAG = "UploadUserCardViewProxy";

    /**
     * Set either in the constructor or in onPreDataLoadBackground. Callers rely on the isPrepared
     * checks before using them.
     */
    private SessionManager mSessionManager;

    private PassportApiServiceHelper mPassportApiServiceHelper;

    private HellorfApiService mHellorfApiService;

    /**
     * The last picked file for each side. Each pick replaces it, and submitForm reads both.
     */
    private File mFrontFile;

    private File mBackFile;

    public UploadUserCardViewProxy(UploadUserCardView view) {
        super(view);

        // All three managers must already be initialised for the synchronous path. Otherwise
        // preparation waits for the background load.
        if (SessionManager.isInit() && AppIDManager.isInit() && ApiServiceManager.isInit()) {
            mSessionManager = SessionManager.getInstance();
            mPassportApiServiceHelper = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService());
            mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
            setPreDataPrepared(true);
        }
    }

    @Override
    protected void onPreDataLoadBackground() {
        super.onPreDataLoadBackground();

        // Gets the same dependencies as the constructor, for when the managers were not ready at
        // construction time.
        mSessionManager = SessionManager.getInstance();
        mPassportApiServiceHelper = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService());
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
    }

    private void uploadCard(final File frontFile, final File backFile) {
        if (!isPrepared()) {
            return;
        }
        final UploadUserCardView view = getView();
        if (view == null) {
            return;
        }
        // Each file must exist and be non-empty. The front is checked first, so with both missing
        // only the front-side toast appears.
        if (frontFile == null || !frontFile.exists() || frontFile.length() <= 0) {
            ToastUtil.show("请上传手持身份证正面照片");
            return;
        }
        if (backFile == null || !backFile.exists() || backFile.length() <= 0) {
            ToastUtil.show("请上传手持身份证反面照片");
            return;
        }

        // The loading view shown here is hidden again in both onError and onNext.
        view.showLoadingView();
        replaceDefaultSubscription(
                HellorfApiServiceHelper.uploadUserCard(
                        mHellorfApiService, mSessionManager.getSessionUserId(), true, frontFile
                ).flatMap(
                        new Func1<CardUploadResult, Observable<CardUploadResult>>() {
                            @Override
                            public Observable<CardUploadResult> call(CardUploadResult cardUploadResult) {
                                // Each step validates the previous response before starting the
                                // next call, so a failed front upload becomes onError and the back
                                // upload never runs.
                                cardUploadResult.validateOrThrow();
                                return HellorfApiServiceHelper.uploadUserCard(
                                        mHellorfApiService, mSessionManager.getSessionUserId(), false, backFile
                                );
                            }
                        }
                ).flatMap(
                        new Func1<CardUploadResult, Observable<ApiResponse<UserCheck>>>() {
                            @Override
                            public Observable<ApiResponse<UserCheck>> call(CardUploadResult cardUploadResult) {
                                cardUploadResult.validateOrThrow();
                                return mHellorfApiService.getUserCheck(mSessionManager.getSessionUserId());
                            }
                        }
                ).flatMap(
                        new Func1<ApiResponse<UserCheck>, Observable<ApiResponse<User>>>() {
                            @Override
                            public Observable<ApiResponse<User>> call(ApiResponse<UserCheck> userCheckApiResponse) {
                                userCheckApiResponse.validateOrThrow();
                                return mHellorfApiService.getUserInfo(mSessionManager.getSessionUserId());
                            }
                        }
                ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Subscriber<ApiResponse<User>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                UploadUserCardView view = getView();
                                if (view == null) {
                                    return ;
                                }
                                view.hideLoadingView();

                                // Any failure in the chain, including a validateOrThrow in a
                                // flatMap step, ends here as a toast with the error's message.
                                ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                            }

                            @Override
                            public void onNext(ApiResponse<User> userApiResponse) {
                                UploadUserCardView view = getView();
                                if (view == null) {
                                    return ;
                                }
                                // An exception here comes from inside onNext, and RxJava's
                                // subscribe wrapper passes it to onError, which hides the loading
                                // view and shows the message.
                                userApiResponse.validateOrThrow();
                                view.hideLoadingView();
                                // The session is stored before the redirect runs, so
                                // notifyRedirect runs after the user has been replaced.
                                mSessionManager.setSession(userApiResponse.data);
                                notifyCardUploadSuccess();
                            }
                        }
                )
        );
    }

    private void notifyCardUploadSuccess() {
        notifyRedirect();
    }

    public void onFrontCardPickSuccess(File file) {
        if (!isPrepared()) {
            return ;
        }
        UploadUserCardView uploadUserCardView = getView();
        if (uploadUserCardView == null) {
            return ;
        }
        // A null file is stored as well and shows a null uri, which clears the view's shown flag
        // and disables submit.
        mFrontFile = file;

        if (mFrontFile != null) {
            uploadUserCardView.showFrontCard(Uri.fromFile(mFrontFile));
        } else {
            uploadUserCardView.showFrontCard(null);
        }
    }

    public void onBackCardPickSuccess(File file) {
        if (!isPrepared()) {
            return ;
        }
        UploadUserCardView uploadUserCardView = getView();
        if (uploadUserCardView == null) {
            return ;
        }
        // Same as the front handler, with a null file likewise clearing the back preview flag.
        mBackFile = file;

        if (mBackFile != null) {
            uploadUserCardView.showBackCard(Uri.fromFile(mBackFile));
        } else {
            uploadUserCardView.showBackCard(null);
        }
    }

    public void submitForm() {
        if (!isPrepared()) {
            return ;
        }
        UploadUserCardView view = getView();
        if (view == null) {
            return ;
        }
        // Validation happens in uploadCard, so a missing or empty file leads to a toast and not to
        // a request.
        uploadCard(mFrontFile, mBackFile);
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
        // The view is closed only when the base class reports that it handled the redirect. When
        // the proxy is not prepared or has no view, the result is false and nothing closes.
        boolean handle = super.notifyRedirect();
        if (handle) {
            view.closeSelf();
        }
        return handle;
    }
}
