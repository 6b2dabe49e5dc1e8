/*
 * Login outcome built from the raw response: it copies result and message, takes the uid when data
 * is present, and fails validation on a missing or non-positive id even when result is true.
 */
package com.milera.hellorf.data.api.entity.passport;

import com.milera.hellorf.lang.ValidatorException;

public class LoginResult extends SimpleResult {
    public int userId;

    private LoginResult(LoginResultHelper helper) {
        super(helper);
        if (helper.data != null) {
            userId = helper.data.uid;
        }
    }

    public static LoginResult create(LoginResultHelper helper) {
        return new LoginResult(helper);
    }

    @Override
    public void validateOrThrow() {
        super.validateOrThrow();
        if (userId <= 0) {
            throw new ValidatorException(this, "登录失败");
        }
    }
}
