/*
 * Hosts the passport-completion form. A preload content helper inflates the layout, binds the
 * fields and forwards the SMS send button and the submit button to the proxy. The fragment relays
 * the proxy's callbacks back to that helper. The proxy is created by newDefaultViewProxy and
 * fetched fresh on each click, so a click made while no proxy exists does nothing. Content is
 * rebuilt each time the preload content view is shown, and the fragment's view methods reach it
 * only while AvailableUtil reports it available.
 */
package com.milera.hellorf.module.session.perfectpassport;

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

public class PerfectPassportViewFragment extends BaseSessionViewFragment implements PerfectPassportView {

    /**
     * No arguments are set; Content reads its input from the activity intent instead.
     */
    public static PerfectPassportViewFragment newInstance() {
        Bundle args = new Bundle();
        PerfectPassportViewFragment fragment = new PerfectPassportViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private class Content extends PreloadFragment.PreloadSubViewHelper {
        private final Params mParams;

        private final AppBar mAppBar;

        private final EditText mPhone;
        private final EditText mUsername;
        private final EditText mPassword;
        private final EditText mSmsCode;
        private final TextView mSmsCodeSendAction;
        private final View mSubmit;

        private final PhoneSmsValidatorViewHelper2 mPhoneSmsValidatorViewHelper2;

        public Content(final Activity activity, LayoutInflater inflater, ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_session_perfect_passport_view);
            // The id comes from the host activity's intent, where
            // PerfectPassportActivity.startIntent placed it, not from the fragment arguments.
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

            // This override reports false when there is no proxy to send through, and true once
            // the request is handed over. The outcome arrives later through
            // notifySmsCodeSendResult.
            mPhoneSmsValidatorViewHelper2 = new PhoneSmsValidatorViewHelper2(mPhone, mSmsCode, mSmsCodeSendAction, null) {
                @Override
                protected boolean onSendSmsCodeForPhone(String phone) {
                    PerfectPassportViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return false;
                    }
                    viewProxy.sendSmsCodeForPhone(phone);
                    return true;
                }
            };

            // No local checks happen here; the proxy pulls the form back through createFormInfo
            // and validates it itself.
            mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PerfectPassportViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return;
                    }
                    viewProxy.submitForm();
                }
            });
        }

        public void notifySmsCodeSendResult(boolean success) {
            if (mPhoneSmsValidatorViewHelper2 != null) {
                mPhoneSmsValidatorViewHelper2.notifySmsCodeSendResult(success);
            }
        }

        /**
         * Copies the current field text into a new FormInfo on each call, so later edits don't
         * change a snapshot already handed to the proxy. Values are not trimmed.
         */
        public FormInfo createFormInfo() {
            FormInfo formInfo = new FormInfo();
            formInfo.oldUserId = mParams.getOldUserId();
            formInfo.phone = mPhone.getText().toString();
            formInfo.username = mUsername.getText().toString();
            formInfo.password = mPassword.getText().toString();
            formInfo.smsCode = mSmsCode.getText().toString();
            return formInfo;
        }
    }

    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Any earlier Content is closed before a new one replaces it, so repeated calls don't
        // leave the previous helper open.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new PerfectPassportViewProxy(this);
    }

    /**
     * Narrows the inherited proxy to this screen's type. The cast holds because
     * newDefaultViewProxy builds a PerfectPassportViewProxy. The result may be null.
     */
    @Nullable
    @Override
    public PerfectPassportViewProxy getDefaultViewProxy() {
        return (PerfectPassportViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public void notifySmsCodeSendResult(boolean success) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.notifySmsCodeSendResult(success);
        }
    }

    @Override
    public FormInfo createFormInfo() {
        // Null means no form is available, and submitForm then stops without showing a message.
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.createFormInfo();
        }
        return null;
    }
}
