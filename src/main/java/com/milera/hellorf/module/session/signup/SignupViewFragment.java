/*
 * Builds the signup form inside a preload fragment and forwards user actions to a SignupViewProxy.
 * The inner Content class inflates the layout, wires the app bar, the SMS send button, the submit
 * button and two policy links, and reads the form back on request. The fragment creates its
 * default proxy as a SignupViewProxy, which later calls back through the SignupView methods. Those
 * methods delegate to the current Content and do nothing, or return null, when it is unavailable.
 */
package com.milera.hellorf.module.session.signup;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.lang.PhoneSmsValidatorViewHelper2;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.session.BaseSessionViewFragment;
import com.milera.hellorf.module.webview.WebActivity;

public class SignupViewFragment extends BaseSessionViewFragment implements SignupView {

    /**
     * Attaches an empty argument bundle; the screen takes no parameters.
     */
    public static SignupViewFragment newInstance() {
        Bundle args = new Bundle();
        SignupViewFragment fragment = new SignupViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //region PreloadFragment

    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater layoutInflater, @NonNull ViewGroup parent) {
        // Releases the previous Content, if any, before a new one replaces it, so a repeated call
        // does not leave the old view helper open.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, layoutInflater, parent);
    }

    /**
     * Holds the view references for one inflation of the layout; a new one is built on each
     * showPreloadContentView call.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {

        private final AppBar mAppBar;
        private final EditText mPhone;
        private final EditText mUsername;
        private final EditText mPassword;
        private final EditText mSmsCode;
        private final TextView mSmsCodeSendAction;
        private final View mSubmit;
        private final CheckBox mCopyright;
        private final View mCopyrightText1;
        private final View mCopyrightText2;
        private final PhoneSmsValidatorViewHelper2 mPhoneSmsValidatorViewHelper2;

        public Content(Activity activity, LayoutInflater layoutInflater, ViewGroup parent) {
            super(activity, layoutInflater, parent, R.layout.hellorf_session_signup_view);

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
            mCopyright = ViewUtil.findViewByID(mRootView, R.id.copyright);
            mCopyrightText1 = ViewUtil.findViewByID(mRootView, R.id.copyright_text1);
            mCopyrightText2 = ViewUtil.findViewByID(mRootView, R.id.copyright_text2);

            // The helper is given the phone field, the code field and the send button, with null
            // as its last argument; the actual sending is delegated back to the proxy.
            mPhoneSmsValidatorViewHelper2 = new PhoneSmsValidatorViewHelper2(
                    mPhone, mSmsCode, mSmsCodeSendAction, null) {
                @Override
                protected boolean onSendSmsCodeForPhone(String rawPhone) {
                    SignupViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return false;
                    }
                    viewProxy.sendSmsCodeForPhone(rawPhone);
                    return true;
                }
            };

            mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a proxy the tap is ignored; validation and the network call both
                    // happen in the proxy's submitForm.
                    SignupViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return;
                    }
                    viewProxy.submitForm();
                }
            });

            mCopyrightText1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebView("http://m.company.example/copyright.do", "版权声明");
                }
            });

            mCopyrightText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebView("http://m.company.example/privacy.do", "隐私保护");
                }
            });
        }

        public void notifySmsCodeSendResult(boolean isSuccess) {
            if (mPhoneSmsValidatorViewHelper2 != null) {
                mPhoneSmsValidatorViewHelper2.notifySmsCodeSendResult(isSuccess);
            }
        }

        /**
         * Copies the fields exactly as typed, without trimming; checking is left to
         * FormInfo.validateOrThrow, which the proxy calls.
         */
        public FormInfo createFormInfo() {
            FormInfo formInfo = new FormInfo();
            formInfo.phone = mPhone.getText().toString();
            formInfo.username = mUsername.getText().toString();
            formInfo.password = mPassword.getText().toString();
            formInfo.smsCode = mSmsCode.getText().toString();
            formInfo.license = mCopyright.isChecked();
            return formInfo;
        }

    }

    //endregion

    //region PreloadFragment ViewProxy

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        // The proxy keeps this fragment as its SignupView, which is how SMS and form results come
        // back.
        return new SignupViewProxy(this);
    }

    @Override
    @Nullable
    public SignupViewProxy getDefaultViewProxy() {
        // The cast relies on newDefaultViewProxy creating a SignupViewProxy; a null result passes
        // through unchanged.
        return (SignupViewProxy) super.getDefaultViewProxy();
    }

    //endregion

    //region SignupView Impl

    @Override
    public void notifySmsCodeSendResult(boolean isSuccess) {
        // Results that arrive after the content is gone are dropped.
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.notifySmsCodeSendResult(isSuccess);
        }
    }

    @Override
    public FormInfo createFormInfo() {
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.createFormInfo();
        }
        // A null result tells submitForm to stop without validating or sending.
        return null;
    }

    //endregion

    //region Private

    private boolean openWebView(String url, String title) {
        // Checks both the fragment and its host activity before launching, and returns false if
        // either is unavailable.
        if (!isAvailable()) {
            return false;
        }
        FragmentActivity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        startActivity(WebActivity.startIntent(activity, url, title, false, null));
        return true;
    }

    //endregion
}
