/*
 * Decides which screen follows the splash once a minimum display time has passed. The background
 * preload step drops a stored session whose user is not perfected or has no pass. Once prepared, a
 * still-valid session has its user refreshed from the API. Success, failure and having no session
 * all lead to tryFinishSplash, which waits out what remains of two seconds since construction.
 * notifyRedirect then picks sign-in, perfect-user, wait-for-pass or main from the session state
 * and closes the splash.
 */
package com.milera.hellorf.module.session.splash;

import android.text.TextUtils;

import com.okandroid.boot.thread.Threads;
import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.util.ToastUtil;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashViewProxy extends BaseViewProxy<SplashView> {

    /**
     * Construction time; the minimum splash interval is measured from here.
     */
    private final long mTimeStart = System.currentTimeMillis();

    public SplashViewProxy(SplashView view) {
        super(view);
    }

    private HellorfApiService mHellorfApiService;
    private SessionManager mSessionManager;

    @Override
    protected void onPreDataLoadBackground() {
        mSessionManager = SessionManager.getInstance();
        // Because an incomplete user's session is cleared here, such users reach sign-in at
        // startup rather than the perfect-user or wait-pass screens.
        if (mSessionManager.isSessionValid()) {
            if(!mSessionManager.isSessionUserPerfect()
                    || !mSessionManager.isSessionUserHasPass()){
                mSessionManager.setSession(null); // 强制重新登录
            }
        }

        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        if (mSessionManager.isSessionValid()) {
            // The request runs on the io scheduler and its callbacks on the main thread, where the
            // session update and the redirect happen.
            replaceDefaultSubscription(mHellorfApiService.getUserInfo(mSessionManager.getSessionUserId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ApiResponse<User>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            SplashView view = getView();
                            if (view == null) {
                                return;
                            }
                            // Only validation failures with a non-empty message are shown; other
                            // errors redirect silently with the stored session unchanged, so a
                            // network failure still lets a valid user in.
                            if(e instanceof ValidatorException){
                                String msg = e.getLocalizedMessage();
                                if(!TextUtils.isEmpty(msg)){
                                    ToastUtil.show(msg);
                                }
                            }

                            tryFinishSplash();
                        }

                        @Override
                        public void onNext(ApiResponse<User> response) {
                            SplashView view = getView();
                            if (view == null) {
                                return;
                            }
                            // If this throws, RxJava routes the exception to onError, which shows
                            // its message and leaves the old session in place.
                            response.validateOrThrow();
                            mSessionManager.setSession(response.data);
                            tryFinishSplash();
                        }
                    }));
        } else {
            tryFinishSplash();
        }
    }

    private static final long MIN_SPLASH_INTERVAL = 2 * 1000;

    private void tryFinishSplash() {
        // Remaining wait: 500 ms after start gives a gap of 1500 and a 1500 ms delay; at 2600 ms
        // the gap is -600 and the delay stays 0.
        long gap = MIN_SPLASH_INTERVAL - (System.currentTimeMillis() - mTimeStart);
        long delay = 0;
        if (gap >= 0) {
            delay = gap;
        }
        Threads.postUi(new Runnable() {
            @Override
            public void run() {
                notifyRedirect();
            }
        }, delay);
    }

    public void notifyRedirect() {
        // The delayed runnable may fire after the proxy is no longer prepared or has lost its
        // view; these checks make that a no-op.
        if (!isPrepared()) {
            return;
        }
        SplashView view = getView();
        if (view == null) {
            return;
        }
        // Checks run from no session, to incomplete profile, to no pass, and the first that fails
        // picks the screen.
        if (!mSessionManager.isSessionValid()) {
            view.directToSigninView();
        } else if(!mSessionManager.isSessionUserPerfect()){
            view.directToPerfectUserView();
        } else if(!mSessionManager.isSessionUserHasPass()){
            view.directToWaitUserPassView();
        }else {
            view.directToMainView();
        }
        // Runs after whichever screen was started, so the splash always closes once a redirect
        // happens.
        view.closeSelf();
    }
}
