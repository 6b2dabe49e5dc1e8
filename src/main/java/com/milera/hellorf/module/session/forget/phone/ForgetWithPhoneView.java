/*
 * Contract for the phone recovery step: the proxy reads a Form, reports SMS send outcomes through
 * notifySmsCodeSendResult, and after the code is checked calls directToNextView. Params carries
 * the phone number from the intent extras to the screen.
 */
package com.milera.hellorf.module.session.forget.phone;

import android.os.Bundle;
import android.text.TextUtils;

import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;

public interface ForgetWithPhoneView extends BaseSessionView {

    boolean directToNextView(Form form);
    void notifySmsCodeSendResult(boolean success);

    Form createForm();

    class Params {
        public static final String EXTRA_PHONE = "extra.phone";

        private String mPhone;

        public Params(Bundle b) {
            // A null bundle leaves mPhone null, which later fails the phone check in Form.
            if (b != null) {
                mPhone = b.getString(EXTRA_PHONE);
            }
        }

        public static Bundle create(String phone) {
            Bundle b = new Bundle();
            b.putString(EXTRA_PHONE, phone);
            return b;
        }

        public String getPhone() {
            return mPhone;
        }
    }

    class Form implements Validator {
        public String phone;
        public String smsCode;

        @Override
        public void validateOrThrow() {
            // Phone is checked before the code, so when both are wrong only the phone message is
            // shown.
            if (!RegexUtil.isPhoneNumber(phone)) {
                throw new ValidatorException(this, "请输入有效的手机号");
            }
            if (TextUtils.isEmpty(smsCode)) {
                throw new ValidatorException(this, "请输入短信验证码");
            }
        }
    }
}
