/*
 * Implements the sign-in view as a preload fragment. Content inflates the layout and wires the
 * form and buttons, and user actions go to the SigninViewProxy returned by getDefaultViewProxy.
 * The same proxy is returned as the auth listener, so third-party results forwarded by
 * SigninActivity land on it, while third-party requests go the other way, from the proxy through
 * this fragment into SigninActivity. The activity also drives redirect and auto-sign-in through
 * the two notify methods, which return false when the proxy or content is unavailable.
 */
package com.milera.hellorf.module.session.signin;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.ViewUtil;
import com.okandroid.share.util.AuthUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.lang.AuthListenerHolder;
import com.milera.hellorf.module.session.BaseSessionViewFragment;

public class SigninViewFragment extends BaseSessionViewFragment implements SigninView, AuthListenerHolder {
    public static SigninViewFragment newInstance() {
        Bundle args = new Bundle();
        SigninViewFragment result = new SigninViewFragment();
        result.setArguments(args);
        return result;
    }

    /**
     * Replaced each time the preload content is shown and null until then; both uses outside
     * Content check it with AvailableUtil first.
     */
    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity,
                                          @NonNull LayoutInflater inflater,
                                          @NonNull ViewGroup parent) {
        // Closes the previous helper before building a new one, so showing the content again does
        // not leave the old one open.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, parent);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new SigninViewProxy(this);
    }

    /**
     * Narrows the type created by newDefaultViewProxy. It can be null, and every caller in this
     * file checks for that.
     */
    @Override
    @Nullable
    public SigninViewProxy getDefaultViewProxy() {
        return (SigninViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public SigninForm getSigninForm() {
        // Returns null while content is unavailable, so callers must handle a missing form rather
        // than an empty one.
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.getSigninForm();
        } else {
            return null;
        }
    }

    @Override
    public boolean requestThirdWeixinAuth() {
        // Each guard returns false instead of throwing: the fragment must be available, its
        // activity must be available, and that activity must be a SigninActivity, which then
        // decides whether auth starts.
        if (!isAvailable()) {
            return false;
        }
        FragmentActivity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        if (!(activity instanceof SigninActivity)) {
            return false;
        }
        return ((SigninActivity) activity).requestThirdWeixinAuth();
    }

    @Override
    public boolean requestThirdWeiboAuth() {
        // Same guards as the Weixin request, then delegates to the Weibo method.
        if (!isAvailable()) {
            return false;
        }
        FragmentActivity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        if (!(activity instanceof SigninActivity)) {
            return false;
        }
        return ((SigninActivity) activity).requestThirdWeiboAuth();
    }

    @Override
    public boolean requestThirdQQAuth() {
        // Same guards as the Weixin request, then delegates to the QQ method.
        if (!isAvailable()) {
            return false;
        }
        FragmentActivity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        if (!(activity instanceof SigninActivity)) {
            return false;
        }
        return ((SigninActivity) activity).requestThirdQQAuth();
    }

    @Override
    public AuthUtil.AuthListener getAuthListener() {
        // The proxy serves as both the action handler and the auth listener. While no proxy exists
        // this returns null, which SigninActivity treats as having no listener.
        return this.getDefaultViewProxy();
    }

    /**
     * The return value reports only that a proxy received the redirect, not what the proxy did
     * with it.
     */
    public boolean notifyRedirectUnsafe() {
        SigninViewProxy defaultViewProxy = getDefaultViewProxy();
        if (defaultViewProxy == null) {
            return false;
        }
        defaultViewProxy.notifyRedirect();
        return true;
    }

    /**
     * Returns false without touching anything when content is unavailable; otherwise the result
     * depends on whether the sign-in button is enabled.
     */
    public boolean notifyAutoSigninUnsafe(String username, String password) {
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.autoSignin(username, password);
        } else {
            return false;
        }
    }

    /**
     * Owns the inflated views for one showing of the content. Listeners look up the proxy at click
     * time, so a click made while no proxy exists is ignored.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {
        private final EditText mUsername;
        private final EditText mPassword;
        private final View mSignin;
        private final View mSignup;
        private final View mForget;

        public Content(Activity activity,
                       LayoutInflater inflater,
                       ViewGroup parent) {
            super(activity, inflater, parent, R.layout.hellorf_session_signin_view);
            mUsername = ViewUtil.findViewByID(mRootView, R.id.username);
            mPassword = ViewUtil.findViewByID(mRootView, R.id.password);
            mSignin = ViewUtil.findViewByID(mRootView, R.id.signin);
            mSignup = ViewUtil.findViewByID(mRootView, R.id.signup);
            mForget = ViewUtil.findViewByID(mRootView, R.id.forget);

            // A key event other than ACTION_UP returns false, so the key-down is not consumed. A
            // null event, as from an IME action, or the key-up clicks sign-in if it is enabled and
            // consumes the action.
            mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (event != null) {
                        if (event.getAction() != KeyEvent.ACTION_UP) {
                            return false;
                        }
                    }
                    if (mSignin != null && mSignin.isEnabled()) {
                        mSignin.performClick();
                    }
                    return true;
                }
            });
            mSignin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SigninViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy != null) {
                        viewProxy.submit();
                    }
                }
            });
            // Sign-up and forgot-password navigation happen only while a proxy exists, although
            // the proxy itself is not called.
            mSignup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SigninViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy != null) {
                        directToSignupView();
                    }
                }
            });
            mForget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SigninViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy != null) {
                        directToForgetView();
                    }
                }
            });
            // The third-party buttons are wired here and not kept in fields, since nothing else
            // refers to them.
            ViewUtil.<View>findViewByID(mRootView, R.id.third_weixin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SigninViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy != null) {
                        viewProxy.requestThirdSigninWeixin();
                    }
                }
            });
            ViewUtil.<View>findViewByID(mRootView, R.id.third_weibo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SigninViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy != null) {
                        viewProxy.requestThirdSigninWeibo();
                    }
                }
            });
            ViewUtil.<View>findViewByID(mRootView, R.id.third_qq).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SigninViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy != null) {
                        viewProxy.requestThirdSigninQQ();
                    }
                }
            });
        }

        /**
         * Builds a new form from the current text on each call. Empty fields yield empty strings,
         * which validateOrThrow rejects.
         */
        public SigninForm getSigninForm() {
            SigninForm result = new SigninForm();
            result.username = mUsername.getText().toString();
            result.password = mPassword.getText().toString();
            return result;
        }

        /**
         * Submits through performClick so it takes the same path as a user tap, ending in the
         * proxy's submit. Example: with the button disabled, the fields show the given credentials
         * but nothing is submitted, and false is returned.
         */
        public boolean autoSignin(String username, String password) {
            mUsername.setText(username);
            mPassword.setText(password);
            if (mSignin.isEnabled()) {
                mSignin.performClick();
                return true;
            } else {
                return false;
            }
        }
    }
}
