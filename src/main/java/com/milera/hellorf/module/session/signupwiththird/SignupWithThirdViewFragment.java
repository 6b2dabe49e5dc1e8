/*
 * Shows the third-party signup form and links it to SignupWithThirdViewProxy. The inner Content
 * class inflates the layout, reads the ids from the activity intent and wires the buttons. The SMS
 * send action and the submit button call into the proxy, which does the network work. Results come
 * back through the SignupWithThirdView methods, which pass them on to Content only while it is
 * available. Content is rebuilt each time the preload content view is shown, and the fragment
 * keeps only the newest one.
 */
package com.milera.hellorf.module.session.signupwiththird;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.milera.hellorf.R;
import com.milera.hellorf.lang.PhoneSmsValidatorViewHelper2;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.session.BaseSessionViewFragment;

public class SignupWithThirdViewFragment extends BaseSessionViewFragment implements SignupWithThirdView {

    public static SignupWithThirdViewFragment newInstance() {
        Bundle bundle = new Bundle();
        SignupWithThirdViewFragment fragment = new SignupWithThirdViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Current view holder. It is replaced on each showPreloadContentView and checked with
     * AvailableUtil before each use.
     */
    private Content mContent;

    public SignupWithThirdViewFragment() {
        super();
    }

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Closes any earlier Content before building a new one, so only the newest view set gets
        // proxy callbacks.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new SignupWithThirdViewProxy(this);
    }

    @Nullable
    @Override
    public SignupWithThirdViewProxy getDefaultViewProxy() {
        return (SignupWithThirdViewProxy) super.getDefaultViewProxy();
    }

    /**
     * Owns the inflated views and listeners for one display of the form. Each field is looked up
     * once in the constructor and kept final.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {

        private final Params mParams;

        private final AppBar mAppBar;
        private final EditText mPhone;
        private final EditText mUsername;
        private final EditText mPassword;
        private final EditText mSmsCode;
        private final TextView mSmsCodeSendAction;
        private final View mSubmit;
        private final View mBindZcoolId;

        private final PhoneSmsValidatorViewHelper2 mPhoneSmsValidatorViewHelper2;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_session_signup_with_third_view);

            // The ids come from the hosting activity's launch intent, as placed there by
            // SignupWithThirdActivity.startIntent.
            mParams = new Params(activity.getIntent().getExtras());

            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });

            mPhone = ViewUtil.findViewByID(mRootView, R.id.phone);
            mUsername = ViewUtil.findViewByID(mRootView, R.id.username);
            mPassword = ViewUtil.findViewByID(mRootView, R.id.password);
            mSmsCode = ViewUtil.findViewByID(mRootView, R.id.sms_code);
            mSmsCodeSendAction = ViewUtil.findViewByID(mRootView, R.id.sms_code_action_send);
            mSubmit = ViewUtil.findViewByID(mRootView, R.id.submit);
            mBindZcoolId = ViewUtil.findViewByID(mRootView, R.id.bind_zcool_id);

            // The helper links the phone field, the SMS code field and the send action; only the
            // send step is overridden, so that the request goes to the proxy.
            mPhoneSmsValidatorViewHelper2 = new PhoneSmsValidatorViewHelper2(mPhone, mSmsCode, mSmsCodeSendAction, null) {

                @Override
                protected boolean onSendSmsCodeForPhone(String phone) {
                    SignupWithThirdViewProxy proxy = SignupWithThirdViewFragment.this.getDefaultViewProxy();
                    if (proxy == null) {
                        return false;
                    }
                    proxy.sendSmsCodeForPhone(phone);
                    return true;
                }

            };

            // Submit does no checks here; the proxy pulls the form through createFormInfo and
            // validates it.
            mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignupWithThirdViewProxy proxy = getDefaultViewProxy();
                    if (proxy == null) {
                        return;
                    }
                    proxy.submitForm();
                }
            });

            mBindZcoolId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bind action runs only when a proxy exists. It then goes to
                    // sign-in-and-bind with the same third-party and site ids this screen was
                    // opened with.
                    SignupWithThirdViewProxy proxy = getDefaultViewProxy();
                    if (proxy == null) {
                        return;
                    }
                    directToSignInAndBindThirdView(mParams.getThirdId(), mParams.getSiteId());
                }
            });

        }

        /**
         * Hands the proxy's send result to the helper so it can update the send action's state.
         */
        public void notifySmsCodeSendResult(boolean success) {
            if (mPhoneSmsValidatorViewHelper2 != null) {
                mPhoneSmsValidatorViewHelper2.notifySmsCodeSendResult(success);
            }
        }

        /**
         * Combines the ids from the intent with the current field text. Empty fields become empty
         * strings, not null, and FormInfo's isEmpty checks handle both.
         */
        public FormInfo createFormInfo() {
            FormInfo formInfo = new FormInfo();

            formInfo.thirdId = mParams.getThirdId();
            formInfo.siteId = mParams.getSiteId();

            formInfo.phone = mPhone.getText().toString();
            formInfo.username = mUsername.getText().toString();
            formInfo.password = mPassword.getText().toString();
            formInfo.smsCode = mSmsCode.getText().toString();

            return formInfo;
        }

    }

    @Override
    public void notifySmsCodeSendResult(boolean success) {
        // Results that arrive after Content is gone are dropped.
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.notifySmsCodeSendResult(success);
        }
    }

    @Override
    public FormInfo createFormInfo() {
        // Null here makes submitForm stop without showing anything.
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.createFormInfo();
        }
        return null;
    }

}
