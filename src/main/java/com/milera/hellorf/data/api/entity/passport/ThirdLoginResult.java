/*
 * Third-party login outcome that copies result and message, plus uid and third from data when
 * present, and keeps SimpleResult's validation unchanged.
 */
package com.milera.hellorf.data.api.entity.passport;

public class ThirdLoginResult extends SimpleResult {
    public int userId;
    public String third;

    private ThirdLoginResult(ThirdLoginResultHelper helper) {
        super(helper);
        if (helper.data != null) {
            userId = helper.data.uid;
            third = helper.data.third;
        }
    }

    public static ThirdLoginResult create(ThirdLoginResultHelper helper) {
        return new ThirdLoginResult(helper);
    }
}
