/*
 * Registration outcome holding only the new user id from the raw response's data; unlike
 * LoginResult it ignores result and message and fails only on a missing or non-positive id.
 */
package com.milera.hellorf.data.api.entity.passport;

import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;

public class RegisterResult implements Validator {
    public int userId;

    public static RegisterResult create(RegisterResultHelper helper) {
        RegisterResult registerResult = new RegisterResult();
        if (helper.data != null) {
            registerResult.userId = helper.data.uid;
        }
        return registerResult;
    }

    @Override
    public void validateOrThrow() {
        if (userId <= 0) {
            throw new ValidatorException(this, "注册失败");
        }
    }
}
