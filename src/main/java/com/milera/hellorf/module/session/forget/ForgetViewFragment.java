/*
 * Fragment for the forgot-password entry screen. It inflates a Content holding an app bar, one
 * sign-in id field and a submit button. Tapping submit calls ForgetViewProxy.submit, which reads
 * the typed id back through createForm, validates it and then calls directNextWithPhone or
 * directNextWithEmail here to open the next activity. The navigation methods and createForm check
 * availability first and return false or null instead of acting.
 */
package com.milera.hellorf.module.session.forget;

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
import com.milera.hellorf.module.session.forget.phone.ForgetWithPhoneActivity;
import com.milera.hellorf.module.session.forget.rpwe.ResetPasswordWithEmailActivity;

public class ForgetViewFragment extends BaseSessionViewFragment implements ForgetView {

    /**
     * The arguments bundle is empty because the screen needs no input.
     */
    public static ForgetViewFragment newInstance() {
        Bundle args = new Bundle();
        ForgetViewFragment fragment = new ForgetViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // 内容区域
    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup preloadContentViewContainer) {
        // Closes the Content from an earlier call before building its replacement, so only one
        // Content is held in mContent.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, preloadContentViewContainer);
    }

    @Override
    public boolean directNextWithEmail(Form form) {
        // Called by the proxy after the reset email request succeeds; it starts the email reset
        // screen with the sign-in id as the address, and returns false without navigating if the
        // fragment or its activity is no longer available.
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        activity.startActivity(ResetPasswordWithEmailActivity.startIntent(activity, form.signinId));
        return true;
    }

    @Override
    public boolean directNextWithPhone(Form form) {
        // Called by the proxy straight from submit, with no network call, once the id has matched
        // the phone pattern.
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        activity.startActivity(ForgetWithPhoneActivity.startIntent(activity, form.signinId));
        return true;
    }

    @Override
    public Form createForm() {
        // Returns null while no usable Content exists, which makes the proxy's submit stop early.
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.createForm();
        }
        return null;
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new ForgetViewProxy(this);
    }

    @Nullable
    @Override
    public ForgetViewProxy getDefaultViewProxy() {
        // newDefaultViewProxy builds a ForgetViewProxy, which is the type this cast expects.
        return (ForgetViewProxy) super.getDefaultViewProxy();
    }

    private class Content extends PreloadSubViewHelper {
        /**
         * Field initializers run after the super constructor, so AppBar receives mRootView as that
         * constructor left it.
         */
        private final AppBar mAppBar = new AppBar(mRootView);
        private final EditText mSigninId;
        private final View mSubmit;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_session_forget_view);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });
            mSigninId = ViewUtil.findViewByID(mRootView, R.id.signin_id);
            mSubmit = ViewUtil.findViewByID(mRootView, R.id.submit);
            mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ForgetViewProxy proxy = getDefaultViewProxy();
                    // With no proxy the tap does nothing.
                    if (proxy != null) {
                        proxy.submit();
                    }
                }
            });
        }

        public Form createForm() {
            Form form = new Form();
            // Copies the raw text as typed; checking it is left to Form.validateOrThrow in the
            // proxy.
            form.signinId = mSigninId.getText().toString();
            return form;
        }
    }
}
