/*
 * Fragment for the phone recovery step. Its Content reads the phone number from the launching
 * activity's intent, wires PhoneSmsValidatorViewHelper2 to the phone, code and send views, and
 * forwards send requests and submit taps to ForgetWithPhoneViewProxy. The proxy reports the SMS
 * outcome back through notifySmsCodeSendResult and, once the code is accepted, calls
 * directToNextView, which opens the password reset screen with phone and code. Each entry point
 * checks availability before acting.
 */
package com.milera.hellorf.module.session.forget.phone;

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
import com.milera.hellorf.module.session.forget.rpwh.ResetPasswordWithPhoneActivity;

public class ForgetWithPhoneViewFragment extends BaseSessionViewFragment implements ForgetWithPhoneView {

    public static ForgetWithPhoneViewFragment newInstance() {
        // The arguments stay empty; the phone number travels in the activity intent instead, where
        // Content reads it.
        Bundle args = new Bundle();
        ForgetWithPhoneViewFragment fragment = new ForgetWithPhoneViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // 内容区域
    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup preloadContentViewContainer) {
        // Closes the Content from an earlier call before building a new one.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, preloadContentViewContainer);
    }

    @Override
    public boolean directToNextView(Form form) {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        // Passes both phone and SMS code on, so the reset screen receives the code the proxy has
        // just had checked.
        activity.startActivity(ResetPasswordWithPhoneActivity.startIntent(activity, form.phone, form.smsCode));
        return true;
    }

    @Override
    public void notifySmsCodeSendResult(boolean success) {
        // Without a usable Content the result is dropped.
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.notifySmsCodeSendResult(success);
        }
    }

    @Override
    public Form createForm() {
        // A null here makes the proxy's submit return without doing anything.
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.createForm();
        }
        return null;
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new ForgetWithPhoneViewProxy(this);
    }

    @Nullable
    @Override
    public ForgetWithPhoneViewProxy getDefaultViewProxy() {
        return (ForgetWithPhoneViewProxy) super.getDefaultViewProxy();
    }

    private class Content extends PreloadSubViewHelper {
        private final Params mParams;
        private final AppBar mAppBar;

        private final TextView mPhone;
        private final TextView mSmsCodeSendAction;
        private final EditText mSmsCode;
        private final View mSubmit;

        private final PhoneSmsValidatorViewHelper2 mPhoneSmsValidatorViewHelper2;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_session_forget_with_phone_view);

            // Reads the extras of the intent that started the activity, as filled by
            // ForgetWithPhoneActivity.startIntent, not the fragment's own empty arguments.
            mParams = new Params(activity.getIntent().getExtras());

            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });

            mPhone = ViewUtil.findViewByID(mRootView, R.id.phone);
            mSmsCodeSendAction = ViewUtil.findViewByID(mRootView, R.id.sms_code_action_send);
            mSmsCode = ViewUtil.findViewByID(mRootView, R.id.sms_code);
            mSubmit = ViewUtil.findViewByID(mRootView, R.id.submit);

            // The helper gets the phone from Params as its number; when it wants a code sent it
            // calls onSendSmsCodeForPhone below, and it learns the outcome later through
            // notifySmsCodeSendResult.
            mPhoneSmsValidatorViewHelper2 = new PhoneSmsValidatorViewHelper2(mPhone,
                    mSmsCode,
                    mSmsCodeSendAction,
                    mParams.getPhone()) {
                @Override
                protected boolean onSendSmsCodeForPhone(String phoneNumber) {
                    ForgetWithPhoneViewProxy proxy = getDefaultViewProxy();
                    // Returning false tells the helper no request was started, because there is no
                    // proxy to send it.
                    if (proxy == null) {
                        return false;
                    }
                    proxy.sendSmsCodeForPhone(phoneNumber);
                    return true;
                }
            };

            mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ForgetWithPhoneViewProxy proxy = getDefaultViewProxy();
                    if (proxy != null) {
                        proxy.submit();
                    }
                }
            });
        }

        public void notifySmsCodeSendResult(boolean success) {
            // Passes the proxy's outcome on to the helper that asked for the code.
            if (mPhoneSmsValidatorViewHelper2 != null) {
                mPhoneSmsValidatorViewHelper2.notifySmsCodeSendResult(success);
            }
        }

        public Form createForm() {
            Form form = new Form();
            // The phone comes from Params, not from the mPhone view, so the submitted number is
            // always the one the activity was started with.
            form.phone = mParams.getPhone();
            form.smsCode = mSmsCode.getText().toString();
            return form;
        }
    }
}
