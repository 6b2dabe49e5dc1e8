/*
 * Declares the contract between the phone reset fragment and its proxy. Params moves the phone
 * number and SMS code through a Bundle, and Form gathers them with the new password for
 * validation. notifyResetSuccess lets the proxy hand control back after the server accepts the
 * reset.
 */
package com.milera.hellorf.module.session.forget.rpwh;

import android.os.Bundle;
import android.text.TextUtils;

import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;

public interface ResetPasswordWithPhoneView extends BaseSessionView
{
    class Params
    {
        public static final String EXTRA_PHONE = "extra.phone";
        public static final String EXTRA_SMS_CODE = "extra.smsCode";
        private String mPhone;
        private String mSmsCode;

        public static Bundle create (String phone, String smsCode) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_PHONE, phone);
            bundle.putString(EXTRA_SMS_CODE, smsCode);
            return bundle;
        }

        /**
         * A null bundle leaves both the phone number and the SMS code null.
         */
        public Params (Bundle bundle) {
            if (bundle != null) {
                mPhone = bundle.getString(EXTRA_PHONE);
                mSmsCode = bundle.getString(EXTRA_SMS_CODE);
            }
        }

        public String getPhone () {
            return mPhone;
        }

        public String getSmsCode () {
            return mSmsCode;
        }
    }

    Form createForm ();

    boolean notifyResetSuccess (Form form);

    class Form implements Validator
    {
        public String phone;
        public String smsCode;
        public String password;
        public String passwordRepeat;

        /**
         * Checks run in order and the first failure throws. With a valid phone and code, password
         * "abc" and repeat "abd" fail only at the last check. By then password is known to be
         * non-empty, so calling equals on it cannot hit null.
         */
        @Override
        public void validateOrThrow () {
            if (!RegexUtil.isPhoneNumber(phone)) {
                throw new ValidatorException(this, "请输入有效的手机号");
            }
            if (TextUtils.isEmpty(smsCode)) {
                throw new ValidatorException(this, "请输入短信验证码");
            }
            if (TextUtils.isEmpty(password)) {
                throw new ValidatorException(this, "请输入新密码");
            }
            if (!password.equals(passwordRepeat)) {
                throw new ValidatorException(this, "确认密码不一致");
            }
        }
    }
}
