/*
 * Contract between the signup screen and its proxy: the view reports SMS send results and hands
 * over a snapshot of the form, and the nested FormInfo checks that snapshot locally before
 * anything is sent.
 */
package com.milera.hellorf.module.session.signup;

import android.text.TextUtils;

import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;
import com.milera.hellorf.util.PassportRegexUtil;

public interface SignupView extends BaseSessionView {

    void notifySmsCodeSendResult(boolean isSuccess);

    class FormInfo implements Validator {

        /**
         * Checks fields in a fixed order and throws on the first failure, so the user sees one
         * message at a time; an invalid phone, for example, reports only the phone error even when
         * every other field is empty.
         */
        @Override
        public void validateOrThrow() {
            if (!RegexUtil.isPhoneNumber(phone)) {
                throw new ValidatorException(this, "请输入有效手机号码");
            }
            if (TextUtils.isEmpty(username)) {
                throw new ValidatorException(this, "请输入用户名");
            }
            // One-slot array used as an out-parameter through which the checker hands back its
            // error text.
            String[] usernameError = new String[1];
            if (!PassportRegexUtil.isValidUsername(username, usernameError)) {
                throw new ValidatorException(this, usernameError[0]);
            }
            if (TextUtils.isEmpty(password)) {
                throw new ValidatorException(this, "请输入密码");
            }
            String[] passwordError = new String[1];
            if (!PassportRegexUtil.isValidPassword(password, passwordError)) {
                throw new ValidatorException(this, passwordError[0]);
            }
            if (TextUtils.isEmpty(smsCode)) {
                throw new ValidatorException(this, "请输入短信验证码");
            }
            if (!license) {
                throw new ValidatorException(this, "请阅读并接受条款");
            }
        }

        public boolean license;
        public String phone;
        public String username;
        public String password;
        public String smsCode;
        /**
         * The fragment's createFormInfo sets neither of these two fields, so they reach signup as
         * null and 0.
         */
        public String thirdId;
        public int oldUserId;

    }

    FormInfo createFormInfo();

}
