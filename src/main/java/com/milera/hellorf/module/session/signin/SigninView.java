/*
 * Declares the sign-in view contract: a form that callers can read and validate, plus QQ, Weixin
 * and Weibo auth requests that report whether the request started.
 */
package com.milera.hellorf.module.session.signin;

import android.text.TextUtils;

import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;

public interface SigninView extends BaseSessionView {

    static class SigninForm implements Validator {
        String username;
        String password;

        /**
         * Checks the username before the password, so when both are empty the exception reports
         * only the missing username.
         */
        @Override
        public void validateOrThrow() {
            if (TextUtils.isEmpty(username)) {
                throw new ValidatorException(this, "请输入用户名");
            }
            if (TextUtils.isEmpty(password)) {
                throw new ValidatorException(this, "请输入密码");
            }
        }
    }

    SigninForm getSigninForm();

    boolean requestThirdWeixinAuth();

    boolean requestThirdWeiboAuth();

    boolean requestThirdQQAuth();
}
