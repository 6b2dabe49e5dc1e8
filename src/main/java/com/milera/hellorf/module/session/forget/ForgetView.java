/*
 * Contract between the forgot-password proxy and its fragment: the proxy reads a Form, validates
 * it, then asks the view to move to the phone or the email step.
 */
package com.milera.hellorf.module.session.forget;

import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;

public interface ForgetView extends BaseSessionView {

    boolean directNextWithEmail(Form form);
    boolean directNextWithPhone(Form form);

    Form createForm();

    class Form implements Validator {
        public String signinId;

        @Override
        public void validateOrThrow() {
            // An id passes if it matches either pattern; "abc" matches neither, so it is rejected.
            if (!RegexUtil.isPhoneNumber(signinId) && !RegexUtil.isEmail(signinId)) {
                throw new ValidatorException(this, "请输入有效的手机号或电子邮箱");
            }
        }
    }
}
