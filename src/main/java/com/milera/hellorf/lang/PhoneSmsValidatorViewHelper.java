/*
 * Drives the phone and SMS-code section of a layout in one of two modes chosen by the old flag.
 * Old mode shows the given phone read-only with a modify action; new mode shows an editable phone
 * field, a send button and a code field. In new mode the send button is enabled only while the
 * field holds a number RegexUtil accepts. Clicking it asks the subclass to send a code and, on
 * success, starts a PhoneNumberValidator whose ticks turn the button into a disabled seconds
 * counter until it finishes. Editing the number, a failed send report or close each cancel the
 * countdown and restore the button.
 */
package com.milera.hellorf.lang;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.RegexUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.util.ToastUtil;

import java.io.Closeable;
import java.io.IOException;

public abstract class PhoneSmsValidatorViewHelper implements Closeable {

    private final View mView;
    private final String mPhone;
    private final boolean mOld;

    /**
     * Non-null only while a countdown runs; it is replaced on each successful send and cleared by
     * closePhoneNumberValidator.
     */
    private PhoneNumberValidator mPhoneNumberValidator;


    private View mSubOld;

    private View mOldActionModify;
    private TextView mPhoneOld;


    private View mSubNew;

    private EditText mPhoneNew;
    private TextView mNewSmsSendAction;
    private EditText mSmsCode;


    public PhoneSmsValidatorViewHelper(View masterView, String phone, boolean old) {
        // All other views are looked up under this container, which must hold both the old and new
        // sub-layouts whatever the mode.
        mView = ViewUtil.findViewByID(masterView, R.id.phone_sms_validator);
        mPhone = phone;
        mOld = old;


        mSubOld = ViewUtil.findViewByID(mView, R.id.phone_sms_validator_sub_old);

        mOldActionModify = ViewUtil.findViewByID(mSubOld, R.id.phone_sms_validator_sub_old_action_modify);
        mPhoneOld = ViewUtil.findViewByID(mSubOld, R.id.phone_old);


        mSubNew = ViewUtil.findViewByID(mView, R.id.phone_sms_validator_sub_new);

        mPhoneNew = ViewUtil.findViewByID(mSubNew, R.id.phone_new);
        mNewSmsSendAction = ViewUtil.findViewByID(mSubNew, R.id.sms_code_action_send);
        mSmsCode = ViewUtil.findViewByID(mSubNew, R.id.sms_code);


        if (mOld) {
            mSubOld.setVisibility(View.VISIBLE);
            mSubNew.setVisibility(View.GONE);

            mPhoneOld.setText(mPhone);
            mOldActionModify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOldActionModifyClick();
                }
            });
        } else {
            mSubOld.setVisibility(View.GONE);
            mSubNew.setVisibility(View.VISIBLE);

            // Any edit cancels a running countdown, so the button gets its label back and a code
            // can be requested for the changed number.
            mPhoneNew.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    closePhoneNumberValidator();

                    String phoneNumber = mPhoneNew.getText().toString();
                    if (RegexUtil.isPhoneNumber(phoneNumber)) {
                        mNewSmsSendAction.setEnabled(true);
                    } else {
                        mNewSmsSendAction.setEnabled(false);
                    }
                }
            });
            // Starts disabled; the setText below fires the watcher, which enables the button if
            // the initial phone passes validation.
            mNewSmsSendAction.setEnabled(false);
            mNewSmsSendAction.setText("发送验证码");
            mNewSmsSendAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNewSmsSendActionClick();
                }
            });

            // Must come after the watcher is attached, so the prefilled number sets the button's
            // enabled state.
            mPhoneNew.setText(mPhone);
        }
    }

    protected void onOldActionModifyClick() {
        ToastUtil.show("请登录网页修改手机号");
    }

    /**
     * Cancels the timer and restores the button's label, and its enabled state from the current
     * field text, by the same rule the watcher uses.
     */
    private void closePhoneNumberValidator() {
        IOUtil.closeQuietly(mPhoneNumberValidator);
        mPhoneNumberValidator = null;
        mNewSmsSendAction.setText("发送验证码");
        String phoneNumber = mPhoneNew.getText().toString();
        if (RegexUtil.isPhoneNumber(phoneNumber)) {
            mNewSmsSendAction.setEnabled(true);
        } else {
            mNewSmsSendAction.setEnabled(false);
        }
    }

    /**
     * Returns true once a send has begun; false skips the countdown and leaves the button enabled.
     */
    protected abstract boolean onSendSmsCodeForPhone(String phone);

    protected void onNewSmsSendActionClick() {
        // Clears any earlier countdown first, so a stale timer cannot keep updating the button.
        closePhoneNumberValidator();

        String phoneNumber = mPhoneNew.getText().toString();
        if (!RegexUtil.isPhoneNumber(phoneNumber)) {
            ToastUtil.show("请输入正确的手机号");
            return;
        }

        if (!onSendSmsCodeForPhone(phoneNumber)) {
            return;
        }

        mPhoneNumberValidator = new PhoneNumberValidator(phoneNumber) {
            @Override
            protected void onCountDownTick(long millisUntilFinished) {
                if (millisUntilFinished > 0) {
                    mNewSmsSendAction.setEnabled(false);
                    // Integer division: 42800 ms remaining shows as 42 seconds.
                    mNewSmsSendAction.setText((millisUntilFinished / 1000) + "秒");
                } else {
                    mNewSmsSendAction.setEnabled(true);
                    mNewSmsSendAction.setText("发送验证码");
                }
            }
        };
        mPhoneNumberValidator.startCountDown();
    }

    public EditText getSmsCode() {
        return mSmsCode;
    }

    public EditText getPhoneNew() {
        return mPhoneNew;
    }

    @Override
    public void close() throws IOException {
        closePhoneNumberValidator();
    }

    /**
     * For a send result that arrives later: false cancels the countdown started when the send
     * began, so the user can retry at once; true changes nothing.
     */
    public void notifySmsCodeSendResult(boolean ok) {
        if (!ok) {
            closePhoneNumberValidator();
        }
    }

    public boolean isOld() {
        return mOld;
    }
}
