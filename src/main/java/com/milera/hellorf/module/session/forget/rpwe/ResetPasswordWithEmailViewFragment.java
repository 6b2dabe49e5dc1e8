/*
 * Builds the email reset screen and wires it to its proxy. showPreloadContentView inflates a
 * Content helper that shows the address from the launch extras and forwards submit clicks to the
 * default proxy. The proxy then pulls a Form back through createForm. Content is rebuilt on each
 * call, and the previous one is closed first.
 */
package com.milera.hellorf.module.session.forget.rpwe;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.session.BaseSessionViewFragment;

public class ResetPasswordWithEmailViewFragment extends BaseSessionViewFragment implements ResetPasswordWithEmailView
{
    public static ResetPasswordWithEmailViewFragment newInstance () {
        Bundle args = new Bundle();
        ResetPasswordWithEmailViewFragment viewFragment = new ResetPasswordWithEmailViewFragment();
        viewFragment.setArguments(args);
        return viewFragment;
    }

    /**
     * Null until showPreloadContentView first runs; later calls replace it rather than reuse it.
     */
    private Content mContent;

    private class Content extends PreloadFragment.PreloadSubViewHelper
    {
        private final Params mParams;
        private final AppBar mAppBar;
        private final TextView mEmail;
        private final View mSubmit;

        Content (Activity activity,
                 LayoutInflater inflater,
                 ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_session_reset_password_with_email_view);

            // The address comes from the activity's intent extras, as written by
            // ResetPasswordWithEmailActivity.startIntent, not from the fragment arguments, which
            // newInstance leaves empty.
            mParams = new Params(activity.getIntent().getExtras());

            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v) {
                    callActivityBackPressed();
                }
            });
            mEmail = ViewUtil.findViewByID(mRootView, R.id.email);
            mSubmit = ViewUtil.findViewByID(mRootView, R.id.submit);

            mEmail.setText(mParams.getEmail());
            mSubmit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v) {
                    // The proxy may be absent, in which case the click does nothing.
                    ResetPasswordWithEmailViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy != null) {
                        viewProxy.submit();
                    }
                }
            });
        }

        /**
         * The form takes the address from the launch extras rather than from the mEmail text view,
         * so the value submitted is always the one the activity was started with.
         */
        Form createForm () {
            Form form = new Form();
            form.email = mParams.getEmail();
            return form;
        }
    }

    @Override
    protected void showPreloadContentView (@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Closes any Content left from an earlier call before building a new one, so only the
        // latest helper is held.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy () {
        return new ResetPasswordWithEmailViewProxy(this);
    }

    @Nullable
    @Override
    public ResetPasswordWithEmailViewProxy getDefaultViewProxy () {
        return (ResetPasswordWithEmailViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public Form createForm () {
        // Returns null while mContent is not available; the proxy's submit treats a null form as
        // nothing to do and returns false.
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.createForm();
        }
        return null;
    }
}
