/*
 * Shows the sign-in-and-bind form and connects it to SigninAndBindViewProxy. When preload content
 * is shown, a Content helper inflates the layout, reads the third-party id and site id from the
 * activity intent, and wires the back and submit buttons. Submit calls the proxy, which in turn
 * calls createFormInfo on this fragment to collect the ids and the typed username and password.
 */
package com.milera.hellorf.module.session.signinandbind;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.session.BaseSessionViewFragment;

public class SigninAndBindViewFragment extends BaseSessionViewFragment implements SigninAndBindView {

    public static SigninAndBindViewFragment newInstance() {
        Bundle args = new Bundle();
        SigninAndBindViewFragment fragment = new SigninAndBindViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Any earlier Content is closed before a new one replaces it, so showing the content again
        // rebuilds the views and their listeners.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, parent);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new SigninAndBindViewProxy(this);
    }

    @Override
    @Nullable
    public SigninAndBindViewProxy getDefaultViewProxy() {
        // The cast matches the proxy type built in newDefaultViewProxy; the result may be null,
        // and callers check for that.
        return (SigninAndBindViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public FormInfo createFormInfo() {
        // Returns null when the Content is not available, and SigninAndBindViewProxy.submit then
        // returns without sending a request.
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.createFormInfo();
        }
        return null;
    }

    private class Content extends PreloadFragment.PreloadSubViewHelper {
        private final Params mParams;
        private final AppBar mAppBar;
        private final EditText mUsername;
        private final EditText mPassword;
        private final View mSubmit;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup parent) {
            super(activity, inflater, parent, R.layout.hellorf_session_signin_and_bind_view);
            // Params accepts a null extras bundle. In that case both ids stay null and form
            // validation fails with the third-party message.
            mParams = new Params(activity.getIntent().getExtras());

            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });

            mUsername = ViewUtil.findViewByID(mRootView, R.id.username);
            mPassword = ViewUtil.findViewByID(mRootView, R.id.password);
            mSubmit = ViewUtil.findViewByID(mRootView, R.id.submit);
            mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The proxy may be null, in which case the click does nothing.
                    SigninAndBindViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy != null) {
                        viewProxy.submit();
                    }
                }
            });
        }

        /**
         * Builds a new FormInfo on each call from the intent ids and the fields' current text; it
         * does not validate, since the proxy does that.
         */
        public FormInfo createFormInfo() {
            FormInfo info = new FormInfo();
            info.thirdId = mParams.getThirdId();
            info.siteId = mParams.getSiteId();
            info.username = mUsername.getText().toString();
            info.password = mPassword.getText().toString();
            return info;
        }
    }
}
