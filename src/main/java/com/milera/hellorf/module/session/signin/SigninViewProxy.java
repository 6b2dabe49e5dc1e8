/*
 * Drives the sign-in screen, which signs in either with a username and password from the view's
 * form or through a QQ, Weixin or Weibo authorization whose callbacks arrive through
 * AuthUtil.AuthListener. Each path shows the loading view, runs a passport request on the IO
 * scheduler and handles the reply on the main thread. A password sign-in goes straight to fetching
 * the user, while a third-party reply is routed by continueThirdSigninOrSignup to a signup screen,
 * a passport-completion screen or that same user fetch. onPassportSignInSuccess loads the user by
 * id, stores it in SessionManager and calls notifyRedirect. The three service fields are set in
 * onPreDataLoadBackground, and each entry point that uses them first checks isPrepared.
 */
package com.milera.hellorf.module.session.signin;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.okandroid.boot.lang.Log;
import com.okandroid.boot.util.NetUtil;
import com.okandroid.share.ShareConfig;
import com.okandroid.share.util.AuthUtil;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.data.api.entity.passport.LoginResult;
import com.milera.hellorf.data.api.entity.passport.LoginResultHelper;
import com.milera.hellorf.data.api.entity.passport.ThirdLoginResult;
import com.milera.hellorf.data.api.entity.passport.ThirdLoginResultHelper;
import com.milera.hellorf.data.api.entity.passport.WeixinToken;
import com.milera.hellorf.data.api.passport.PassportApiService;
import com.milera.hellorf.data.api.passport.PassportApiServiceHelper;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionViewProxy;
import com.milera.hellorf.util.ToastUtil;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements AuthUtil.AuthListener to receive success, failure and cancel callbacks for each of
 * the three third-party logins.
 */
public class SigninViewProxy extends BaseSessionViewProxy<SigninView> implements AuthUtil.AuthListener {
    private static final String TAG = "SignInViewProxy";

    private SessionManager mSessionManager;
    private HellorfApiService mHellorfApiService;
    private PassportApiServiceHelper mPassportApiServiceHelper;

    public SigninViewProxy(SigninView view) {
        super(view);
    }

    @Override
    protected void onPreDataLoadBackground() {
        // The base class's preparation runs first; then the singletons are cached, along with a
        // new PassportApiServiceHelper that wraps the passport service for every later request.
        super.onPreDataLoadBackground();

        mSessionManager = SessionManager.getInstance();
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();

        PassportApiService passportApiService = ApiServiceManager.getInstance().getPassportApiService();
        mPassportApiServiceHelper = new PassportApiServiceHelper(passportApiService);
    }

    /**
     * Returns silently when not prepared, when there is no resumed view, or when the form is null.
     * A form that fails validation shows its message as a toast and sends no request.
     */
    public void submit() {
        if (!isPrepared()) {
            return;
        }
        SigninView view = getResumedView();
        if (view == null) {
            return;
        }

        SigninView.SigninForm form = view.getSigninForm();
        if (form == null) {
            return;
        }
        try {
            form.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getLocalizedMessage());
            return;
        }

        // This loading view is hidden in onError or onNext below; on success
        // onPassportSignInSuccess shows it again for the user fetch.
        view.showLoadingView();

        Log.d(TAG + " signIn with " + form.username);
        // Plain password sign-in passes null for the last two arguments, where
        // SigninAndBindViewProxy passes the third-party id and site id.
        replaceDefaultSubscription(mPassportApiServiceHelper.signin(form.username, form.password,
                null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LoginResultHelper>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The view is fetched again because the reply arrives later; with no view
                        // the error is dropped without a toast.
                        SigninView view = getView();
                        if (view == null) {
                            return;
                        }
                        view.hideLoadingView();
                        String errorMessage = ThrowableMessage.getErrorMessage(e);
                        ToastUtil.show(errorMessage);
                    }

                    @Override
                    public void onNext(LoginResultHelper helper) {
                        SigninView view = getView();
                        if (view == null) {
                            return;
                        }

                        // If validateOrThrow throws here, RxJava's subscriber wrapper routes the
                        // exception to onError above, so the loading view is hidden and a message
                        // is shown instead of continuing.
                        LoginResult result = LoginResult.create(helper);
                        result.validateOrThrow();

                        view.hideLoadingView();

                        continueSigninOrSignup(result);
                    }
                }));
    }

    /**
     * The three requestThirdSignin methods only ask a prepared, resumed view to start the matching
     * authorization and send no request themselves.
     */
    public void requestThirdSigninWeixin() {
        if (!isPrepared()) {
            return;
        }
        SigninView view = getResumedView();
        if (view == null) {
            return;
        }
        view.requestThirdWeixinAuth();
    }

    public void requestThirdSigninWeibo() {
        if (!isPrepared()) {
            return;
        }
        SigninView view = getResumedView();
        if (view == null) {
            return;
        }
        view.requestThirdWeiboAuth();
    }
 
     public void requestThirdSigninQQ() {
         if (!isPrepared()) {
             return;
         }
         SigninView view = getResumedView();
         if (view == null) {
             return;
         }
         view.requestThirdQQAuth(); 
     }
 
     @Override
     public void onQQAuthSuccess(@NonNull AuthUtil.QQAuthInfo authInfo) {
         if (!isPrepared()) {
             return;
         }
         final SigninView view = getView();
         if (view == null) {
             return;
         }
 
         view.showLoadingView();
 
         // Site id 3 is sent as a string in the request and, on success, to
         // continueThirdSigninOrSignup, with the QQ openid as the third-party id; the openid is
         // also passed as the third request argument.
         final int siteId = 3;  // qq
         replaceDefaultSubscription(mPassportApiServiceHelper.thirdSignin(authInfo.openid, String.valueOf(siteId), authInfo.openid, authInfo.expires_in, null)
                 .subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(new Subscriber<ThirdLoginResultHelper>() {
                     @Override
                     public void onCompleted() {
 
                     }
 
                     @Override
                     public void onError(Throwable e) {
                         SigninView view = getView();
                         if (view == null) {
                             return;
                         }
 
                         view.hideLoadingView();
                         String errorMessage = ThrowableMessage.getErrorMessage(e);
                         ToastUtil.show(errorMessage);
                     }
 
                     @Override
                     public void onNext(ThirdLoginResultHelper helper) {
                         SigninView view = getView();
                         if (view == null) {
                             return;
                         }
 
                         ThirdLoginResult result = ThirdLoginResult.create(helper);
                         result.validateOrThrow();
 
                         view.hideLoadingView();
 
                         continueThirdSigninOrSignup(result, authInfo.openid, String.valueOf(siteId));
                     }
                 }));
     }
 
     @Override
     public void onQQAuthFail() {
         // Failure and cancel only toast a fixed message and start no request.
         ToastUtil.show("QQ授权失败");
     }
 
     @Override
     public void onQQAuthCancel() {
         ToastUtil.show("QQ授权取消");
     }

     //weixin
    @Override
    public void onWeixinAuthSuccess(@NonNull AuthUtil.WeixinAuthInfo authInfo) {
        if (!isPrepared()) {
            return;
        }
        SigninView view = getView();
        if (view == null) {
            return;
        }

        view.showLoadingView();

        // Weixin differs from QQ and Weibo: the app key and secret from ShareConfig go with the
        // authorization code, and the third-party id is taken from the reply rather than from
        // authInfo.
        replaceDefaultSubscription(mPassportApiServiceHelper.thirdSigninWithWeixin(ShareConfig.getWeixinAppKey(), ShareConfig.getWeixinAppSecret(), authInfo.code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ThirdLoginResultHelper>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        SigninView view = getView();
                        if (view == null) {
                            return;
                        }

                        view.hideLoadingView();
                        String errorMessage = ThrowableMessage.getErrorMessage(e);
                        ToastUtil.show(errorMessage);
                    }

                    @Override
                    public void onNext(ThirdLoginResultHelper helper) {
                        SigninView view = getView();
                        if (view == null) {
                            return;
                        }

                        ThirdLoginResult result = ThirdLoginResult.create(helper);
                        result.validateOrThrow();

                        view.hideLoadingView();

                        // The reply's localExtraInfo is read as a WeixinToken, and its unionid
                        // becomes the third-party id with site id 6.
                        final int siteId = 6;  // weixin
                        WeixinToken weixinToken = (WeixinToken) helper.localExtraInfo;

                        continueThirdSigninOrSignup(result, weixinToken.unionid, String.valueOf(siteId));
                    }
                }));
    }

    @Override
    public void onWeixinAuthFail() {
        ToastUtil.show("微信授权失败");
    }

    @Override
    public void onWeixinAuthCancel() {
        ToastUtil.show("微信授权取消");
    }
    
    // weibo
    @Override
    public void onWeiboAuthSuccess(@NonNull AuthUtil.WeiboAuthInfo authInfo) {
        if (!isPrepared()) {
            return;
        }
        SigninView view = getView();
        if (view == null) {
            return;
        }

        view.showLoadingView();

        // Weibo uses site id 2 and the uid from authInfo, in the same argument layout as QQ's
        // openid.
        final int siteId = 2;  // 微博
        replaceDefaultSubscription(mPassportApiServiceHelper.thirdSignin(authInfo.uid, String.valueOf(siteId), authInfo.uid, authInfo.expires_in, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ThirdLoginResultHelper>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        SigninView view = getView();
                        if (view == null) {
                            return;
                        }

                        view.hideLoadingView();
                        String errorMessage = ThrowableMessage.getErrorMessage(e);
                        ToastUtil.show(errorMessage);
                    }

                    @Override
                    public void onNext(ThirdLoginResultHelper helper) {
                        SigninView view = getView();
                        if (view == null) {
                            return;
                        }

                        ThirdLoginResult result = ThirdLoginResult.create(helper);
                        result.validateOrThrow();

                        view.hideLoadingView();

                        continueThirdSigninOrSignup(result, authInfo.uid, String.valueOf(siteId));
                    }
                }));
    }

    @Override
    public void onWeiboAuthFail() {
        ToastUtil.show("微博授权失败");
    }

    @Override
    public void onWeiboAuthCancel() {
        ToastUtil.show("微博授权取消");
    }

    ////////////////////////////

/*
第三方登陆
1. 如果未绑定通行证, 跳转到第三方注册界面
2. 如果已绑定通行证, 且未绑成功, 跳转到完善通行证界面
3. 如果已绑定成功, 获取用户信息
*/
    private void continueThirdSigninOrSignup(ThirdLoginResult result, String thirdId, String siteId) {
        SigninView view = getView();
        if (view == null) {
            return;
        }

        // A userId of 0 or below means no passport is bound yet. For example, userId 0 with site
        // id "3" opens the third-party signup view with the QQ openid and "3".
        if (result.userId <= 0) {
            // 第三方, 未绑定过通行证
            Log.d(TAG + " directToSignupWithThirdView userId: " + result.userId + ", thirdId: " + thirdId + ", siteId: " + siteId);
            view.directToSignupWithThirdView(thirdId, siteId);
            return;
        }

        // "1".equals keeps a null third from throwing. For example, userId 42 with third "1" opens
        // the passport-completion view for 42, while userId 42 with third null or "0" falls
        // through to the user fetch.
        if ("1".equals(result.third)) {
            // 第三方, 已绑定过通行证, 但未绑成功
            Log.d(TAG + " directToPerfectPassportView userId: " + result.userId + ", thirdId: " + thirdId + ", siteId: " + siteId);
            view.directToPerfectPassportView(result.userId);
            return;
        }

        // 第三方, 已绑定过通行证, 已经绑成功
        Log.d(TAG + " continueThirdSigninOrSignup success userId: " + result.userId);
        onPassportSignInSuccess(result.userId);
    }

    /**
     * Password sign-in skips the binding checks and, given a view, always goes straight to the
     * user fetch.
     */
    private void continueSigninOrSignup(LoginResult result) {
        final SigninView view = getView();
        if (view == null) {
            return;
        }

        onPassportSignInSuccess(result.userId);
    }

    /**
     * Last step of every sign-in path: fetches the user for userId, and only after the response
     * validates does it store the session and call notifyRedirect. It shows the loading view again
     * because each caller has hidden it just before calling.
     */
    private void onPassportSignInSuccess(int userId) {
        final SigninView view = getView();
        if (view == null) {
            return;
        }
        view.showLoadingView();
        replaceDefaultSubscription(mHellorfApiService.getUserInfo(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<User>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        final SigninView view = getView();
                        if (view == null) {
                            return;
                        }

                        view.hideLoadingView();

                        // Errors are mapped to toasts here by hand instead of through
                        // ThrowableMessage. A ValidatorException shows its own message only if it
                        // is non-empty; otherwise, with no active network a network message is
                        // shown, and anything else gives a server-busy message.
                        if (e instanceof ValidatorException) {
                            String errorMessage = e.getLocalizedMessage();
                            if (!TextUtils.isEmpty(errorMessage)) {
                                ToastUtil.show(errorMessage);
                            }
                        } else if (!NetUtil.hasActiveNetwork()) {
                            ToastUtil.show("网络不给力");
                        } else {
                            ToastUtil.show("服务器忙");
                        }
                    }

                    @Override
                    public void onNext(ApiResponse<User> response) {
                        SigninView view = getView();
                        if (view == null) {
                            return;
                        }

                        // If validateOrThrow throws, the session is not set and the exception
                        // reaches onError above.
                        response.validateOrThrow();

                        view.hideLoadingView();

                        mSessionManager.setSession(response.data);
                        notifyRedirect();
                    }
                }));
    }

}
