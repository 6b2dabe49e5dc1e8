/*
 * Hosts the sign-in screen. It builds launch intents, creates a SigninViewFragment as its preload
 * fragment, and owns a ShareHelper used for third-party authorisation. A launch intent carries
 * either a redirect flag or auto-sign-in credentials, and both onCreate and onNewIntent check the
 * redirect flag first, fall back to auto-sign-in, and forward the result to the fragment. The
 * fragment calls back into the requestThird methods to start QQ, Weixin or Weibo auth through the
 * helper, and mAuthListener, which the helper was built with, forwards results to the listener the
 * current preload fragment exposes. Resume, activity results and destroy are relayed to the
 * helper.
 */
package com.milera.hellorf.module.session.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.lang.Log;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.share.ShareHelper;
import com.okandroid.share.util.AuthUtil;
import com.milera.hellorf.app.BaseActivity;
import com.milera.hellorf.lang.AuthListenerHolder;
import com.milera.hellorf.util.ThirdTipUtil;

public class SigninActivity extends BaseActivity {
    private static final String TAG = "SigninActivity";
    /**
     * Created in onCreate only after the availability check passes, so it stays null if onCreate
     * returned early; the null checks in onResume and onActivityResult depend on that.
     */
    private ShareHelper mShareHelper;

    /**
     * Built at field initialisation, before onCreate runs, and handed to the ShareHelper. Each
     * callback logs and then looks up the forward listener at call time instead of caching it, so
     * a result reaches whichever fragment is current, and is dropped when the preload fragment
     * does not implement AuthListenerHolder.
     */
    private ShareHelper.IShareListener mAuthListener = AuthUtil.newAuthListener(new AuthUtil.AuthListener() {
        @Override
        public void onQQAuthSuccess(@NonNull AuthUtil.QQAuthInfo info) {
            Log.d(TAG + " onQQAuthSuccess");
            AuthUtil.AuthListener authListener = getForwardAuthListener();
            if (authListener != null) {
                authListener.onQQAuthSuccess(info);
            }
        }

        @Override
        public void onQQAuthFail() {
            Log.d(TAG + " onQQAuthFail");
            AuthUtil.AuthListener authListener = getForwardAuthListener();
            if (authListener != null) {
                authListener.onQQAuthFail();
            }
        }

        @Override
        public void onQQAuthCancel() {
            Log.d(TAG + " onQQAuthCancel");
            AuthUtil.AuthListener authListener = getForwardAuthListener();
            if (authListener != null) {
                authListener.onQQAuthCancel();
            }
        }

        @Override
        public void onWeixinAuthSuccess(@NonNull AuthUtil.WeixinAuthInfo info) {
            Log.d(TAG + " onWeixinAuthSuccess openId: " + info.openId);
            AuthUtil.AuthListener authListener = getForwardAuthListener();
            if (authListener != null) {
                authListener.onWeixinAuthSuccess(info);
            }
        }

        @Override
        public void onWeixinAuthFail() {
            Log.d(TAG + " onWeixinAuthFail");
            AuthUtil.AuthListener authListener = getForwardAuthListener();
            if (authListener != null) {
                authListener.onWeixinAuthFail();
            }
        }

        @Override
        public void onWeixinAuthCancel() {
            Log.d(TAG + " onWeixinAuthCancel");
            AuthUtil.AuthListener authListener = getForwardAuthListener();
            if (authListener != null) {
                authListener.onWeixinAuthCancel();
            }
        }

        @Override
        public void onWeiboAuthSuccess(@NonNull AuthUtil.WeiboAuthInfo info) {
            Log.d(TAG + " onWeiboAuthSuccess");
            AuthUtil.AuthListener authListener = getForwardAuthListener();
            if (authListener != null) {
                authListener.onWeiboAuthSuccess(info);
            }
        }

        @Override
        public void onWeiboAuthFail() {
            Log.d(TAG + " onWeiboAuthFail");
            AuthUtil.AuthListener authListener = getForwardAuthListener();
            if (authListener != null) {
                authListener.onWeiboAuthFail();
            }
        }

        @Override
        public void onWeiboAuthCancel() {
            Log.d(TAG + " onWeiboAuthCancel");
            AuthUtil.AuthListener authListener = getForwardAuthListener();
            if (authListener != null) {
                authListener.onWeiboAuthCancel();
            }
        }
    });

    private static final String EXTRA_REDIRECT = "extra_redirect";

    /**
     * Marks the intent with EXTRA_REDIRECT. With SINGLE_TOP plus CLEAR_TOP, an existing instance
     * in the task has the activities above it cleared and receives the intent in onNewIntent
     * instead of being recreated, which is how a redirect reaches a screen that is already open.
     */
    public static Intent startIntentWithRedirect(Context from) {
        Intent intent = new Intent(from, SigninActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_REDIRECT, true);
        return intent;
    }

    private static final String EXTRA_AUTO_SIGNIN = "extra.autoSignin";
    private static final String EXTRA_USERNAME = "extra.username";
    private static final String EXTRA_PASSWORD = "extra.password";

    /**
     * Uses the same flags as the redirect intent, so credentials also reach a running instance
     * through onNewIntent. The redirect flag is not set, so the redirect check passes the intent
     * on to handleWithAutoSignin.
     */
    public static Intent startIntentWithAutoSignin(Context from, String username, String password) {
        Intent intent = new Intent(from, SigninActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_AUTO_SIGNIN, true);
        intent.putExtra(EXTRA_USERNAME, username);
        intent.putExtra(EXTRA_PASSWORD, password);
        return intent;
    }

    /**
     * Sets neither extra, so both handlers return false and the plain screen is shown. Without
     * SINGLE_TOP, CLEAR_TOP under the default launch mode finishes an existing instance and
     * creates a new one.
     */
    public static Intent startIntent(Context from) {
        Intent intent = new Intent(from, SigninActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before the ShareHelper is created; later lifecycle callbacks guard against the
        // resulting null.
        if (!isAvailable()) {
            return;
        }
        mShareHelper = new ShareHelper(this, mAuthListener);
        // Redirect takes priority: auto-sign-in is tried only when the intent has no redirect
        // flag.
        if (!handleWithRedirect(getIntent())) {
            handleWithAutoSignin(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Repeats the onCreate dispatch for intents delivered to an existing instance; unlike
        // onCreate, it does not check isAvailable first.
        if (!handleWithRedirect(intent)) {
            handleWithAutoSignin(intent);
        }
    }

    /**
     * Returns true whenever the flag is set, even when no fragment is found and nothing is
     * notified, so the caller still skips auto-sign-in. The cast relies on the preload fragment
     * being the SigninViewFragment from createPreloadFragment.
     */
    private boolean handleWithRedirect(Intent intent) {
        if (!intent.getBooleanExtra(EXTRA_REDIRECT, false)) {
            return false;
        }
        SigninViewFragment view = (SigninViewFragment) findPreloadFragment();
        if (view != null) {
            view.notifyRedirectUnsafe();
        }
        return true;
    }

    /**
     * Returns true whenever the auto-sign-in flag is set, whether or not the fragment exists or
     * its sign-in button accepted the credentials; the boolean from notifyAutoSigninUnsafe is
     * discarded.
     */
    private boolean handleWithAutoSignin(Intent intent) {
        if (!intent.getBooleanExtra(EXTRA_AUTO_SIGNIN, false)) {
            return false;
        }
        String username = intent.getStringExtra(EXTRA_USERNAME);
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        SigninViewFragment view = (SigninViewFragment) findPreloadFragment();
        if (view != null) {
            view.notifyAutoSigninUnsafe(username, password);
        }
        return true;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return SigninViewFragment.newInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShareHelper != null) {
            // Relays the resume only when onCreate created the helper.
            mShareHelper.resume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mShareHelper != null) {
            // Passes every activity result to the helper, which was constructed with
            // mAuthListener.
            mShareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IOUtil.closeQuietly(mShareHelper);
    }

    /**
     * Called from SigninViewFragment. Returns false without starting anything unless the activity
     * is resumed. When AuthUtil returns false, it shows the Weixin not-found tip and returns
     * false; true means the request was handed to the helper.
     */
    public boolean requestThirdWeixinAuth() {
        if (!isAppCompatResumed()) {
            return false;
        }
        if (!AuthUtil.requestWeixinAuth(mShareHelper)) {
            ThirdTipUtil.notifyWeixinNotFound();
            return false;
        }
        return true;
    }

    /**
     * Same steps as the Weixin request, using the Weibo call and tip.
     */
    public boolean requestThirdWeiboAuth() {
        if (!isAppCompatResumed()) {
            return false;
        }
        if (!AuthUtil.requestWeiboAuth(mShareHelper)) {
            ThirdTipUtil.notifyWeiboNotFound();
            return false;
        }
        return true;
    }

    /**
     * Same steps as the Weixin request, using the QQ call and tip.
     */
    public boolean requestThirdQQAuth() {
        if (!isAppCompatResumed()) {
            return false;
        }
        if (!AuthUtil.requestQQAuth(mShareHelper)) {
            ThirdTipUtil.notifyQQNotFound();
            return false;
        }
        return true;
    }

    /**
     * Returns the preload fragment's listener only when that fragment implements
     * AuthListenerHolder. A null result tells the mAuthListener callbacks to drop the auth result.
     */
    @Nullable
    private AuthUtil.AuthListener getForwardAuthListener() {
        PreloadFragment preloadFragment = findPreloadFragment();
        if (preloadFragment instanceof AuthListenerHolder) {
            return ((AuthListenerHolder) preloadFragment).getAuthListener();
        }
        return null;
    }
}
