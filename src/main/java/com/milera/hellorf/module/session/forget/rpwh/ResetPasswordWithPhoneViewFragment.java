/*
 * Builds the phone reset screen and connects it to its proxy. showPreloadContentView inflates a
 * Content helper that holds the launch extras and the two password fields. A submit click goes to
 * the default proxy, which calls createForm to combine the extras with the typed passwords. After
 * a successful reset, the proxy calls notifyResetSuccess, which starts the sign-in screen with the
 * phone number and the new password.
 */
package com.milera.hellorf.module.session.forget.rpwh;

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
import com.milera.hellorf.module.session.signin.SigninActivity;

public class ResetPasswordWithPhoneViewFragment extends BaseSessionViewFragment implements ResetPasswordWithPhoneView
{
    public static ResetPasswordWithPhoneViewFragment newInstance () {
        Bundle args = new Bundle();
        ResetPasswordWithPhoneViewFragment viewFragment = new ResetPasswordWithPhoneViewFragment();
        viewFragment.setArguments(args);
        return viewFragment;
    }

    /**
     * Null until showPreloadContentView first runs; each later call closes it and replaces it.
     */
    private Content mContent;

    private class Content extends PreloadFragment.PreloadSubViewHelper
    {
        private final Params mParams;
        private final AppBar mAppBar;
        private final EditText mPassword;
        private final EditText mPasswordRepeat;
        private final View mSubmit;

        Content (Activity activity,
                 LayoutInflater inflater,
                 ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_session_reset_password_with_phone_view);

            // The phone number and SMS code come from the activity's intent extras, as written by
            // ResetPasswordWithPhoneActivity.startIntent; the fragment arguments from newInstance
            // stay empty.
            mParams = new Params(activity.getIntent().getExtras());

            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v) {
                    callActivityBackPressed();
                }
            });
            mPassword = ViewUtil.findViewByID(mRootView, R.id.password);
            mPasswordRepeat = ViewUtil.findViewByID(mRootView, R.id.password_repeat);
            mSubmit = ViewUtil.findViewByID(mRootView, R.id.submit);

            mSubmit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v) {
                    // With no proxy available, the click is ignored.
                    ResetPasswordWithPhoneViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy != null) {
                        viewProxy.submit();
                    }
                }
            });
        }

        /**
         * The phone number and SMS code are fixed by the extras, while both passwords are read
         * fresh from the EditTexts on each call, so every submit sees the current typed text.
         */
        Form createForm () {
            Form form = new Form();
            form.phone = mParams.getPhone();
            form.smsCode = mParams.getSmsCode();
            form.password = mPassword.getText().toString();
            form.passwordRepeat = mPasswordRepeat.getText().toString();
            return form;
        }
    }

    @Override
    protected void showPreloadContentView (@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Closes the previous Content before building a new one, so only one helper is kept.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy () {
        return new ResetPasswordWithPhoneViewProxy(this);
    }

    @Nullable
    @Override
    public ResetPasswordWithPhoneViewProxy getDefaultViewProxy () {
        return (ResetPasswordWithPhoneViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public boolean notifyResetSuccess (Form form) {
        // Returns false without navigating if the fragment or its activity is no longer available,
        // so a call from the proxy after a late response has no effect.
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        // The sign-in screen receives the phone number and the new password so it can sign in
        // automatically with them.
        activity.startActivity(SigninActivity.startIntentWithAutoSignin(activity, form.phone, form.password));
        return true;
    }

    @Override
    public Form createForm () {
        // Null while mContent is unavailable; the proxy then returns without validating or sending
        // anything.
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.createForm();
        }
        return null;
    }
}
