/*
 * Raw sign-up response whose data reuses the login uid shape.
 */
package com.milera.hellorf.data.api.entity.passport;

public class RegisterResultHelper extends SimpleResult {
    public LoginResultHelper.Data data;
}
