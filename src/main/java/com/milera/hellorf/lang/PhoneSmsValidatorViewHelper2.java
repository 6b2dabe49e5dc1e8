/*
 * Runs the same phone and SMS-code flow as the new-number mode of PhoneSmsValidatorViewHelper, but
 * on three TextViews passed in by the caller instead of views looked up in a layout. The send
 * action is enabled only for a number RegexUtil accepts. A click asks the subclass to send, then a
 * PhoneNumberValidator turns the action into a disabled seconds counter. Editing the number, a
 * failed send report or close each cancel the countdown and restore the action.
 */
package com.milera.hellorf.lang;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.util.ToastUtil;

import java.io.Closeable;
import java.io.IOException;

public abstract class PhoneSmsValidatorViewHelper2 implements Closeable {

    private TextView mPhoneInput;
    private TextView mSmsCodeInput;
    private TextView mSmsSendAction;
    private final String mPhone;

    private PhoneNumberValidator mPhoneNumberValidator;

    public PhoneSmsValidatorViewHelper2(TextView phoneInput, TextView smsCodeInput, TextView smsSendAction, String phone) {
        mPhoneInput = phoneInput;
        mSmsCodeInput = smsCodeInput;
        mSmsSendAction = smsSendAction;
        mPhone = phone;

        // Attached before the setText below, so the prefilled phone runs through the watcher and
        // sets the action's enabled state.
        mPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit cancels a running countdown, so a code can be requested for the new
                // number.
                closePhoneNumberValidator();

                String phoneNumber = mPhoneInput.getText().toString();
                if (RegexUtil.isPhoneNumber(phoneNumber)) {
                    mSmsSendAction.setEnabled(true);
                } else {
                    mSmsSendAction.setEnabled(false);
                }
            }
        });
        mSmsSendAction.setEnabled(false);
        mSmsSendAction.setText("发送验证码");
        mSmsSendAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNewSmsSendActionClick();
            }
        });

        mPhoneInput.setText(mPhone);
    }


    /**
     * Cancels the timer, if any, and resets the action's label, and its enabled state from the
     * current phone text.
     */
    private void closePhoneNumberValidator() {
        IOUtil.closeQuietly(mPhoneNumberValidator);
        mPhoneNumberValidator = null;
        mSmsSendAction.setText("发送验证码");
        String phoneNumber = mPhoneInput.getText().toString();
        if (RegexUtil.isPhoneNumber(phoneNumber)) {
            mSmsSendAction.setEnabled(true);
        } else {
            mSmsSendAction.setEnabled(false);
        }
    }

    protected abstract boolean onSendSmsCodeForPhone(String phone);

    protected void onNewSmsSendActionClick() {
        closePhoneNumberValidator();

        String phoneNumber = mPhoneInput.getText().toString();
        if (!RegexUtil.isPhoneNumber(phoneNumber)) {
            ToastUtil.show("请输入正确的手机号");
            return;
        }

        // A false return means no send began, so no countdown starts and the action stays enabled.
        if (!onSendSmsCodeForPhone(phoneNumber)) {
            return;
        }

        mPhoneNumberValidator = new PhoneNumberValidator(phoneNumber) {
            @Override
            protected void onCountDownTick(long millisUntilFinished) {
                if (millisUntilFinished > 0) {
                    mSmsSendAction.setEnabled(false);
                    // Integer division: 7900 ms remaining shows as 7 seconds.
                    mSmsSendAction.setText((millisUntilFinished / 1000) + "秒");
                } else {
                    mSmsSendAction.setEnabled(true);
                    mSmsSendAction.setText("发送验证码");
                }
            }
        };
        mPhoneNumberValidator.startCountDown();
    }

    public TextView getSmsCodeInput() {
        return mSmsCodeInput;
    }

    public TextView getPhoneInput() {
        return mPhoneInput;
    }

    @Override
    public void close() throws IOException {
        closePhoneNumberValidator();
    }

    /**
     * false cancels the countdown started at send time so the user can retry at once; true leaves
     * it running.
     */
    public void notifySmsCodeSendResult(boolean ok) {
        if (!ok) {
            closePhoneNumberValidator();
        }
    }
}
