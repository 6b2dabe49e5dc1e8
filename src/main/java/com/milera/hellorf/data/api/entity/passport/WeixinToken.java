/*
 * WeChat OAuth token reply; validation fails on any nonzero errcode or an empty unionid, because
 * the sign-in that follows sends unionid as its third-party id.
 */
package com.milera.hellorf.data.api.entity.passport;

import android.text.TextUtils;

import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;

public class WeixinToken implements Validator {
    public String access_token;
    public int expires_in;
    public String openid;
    public String unionid;
    public int errcode;
    public String errmsg;

    @Override
    public void validateOrThrow() {
        if (errcode != 0 || TextUtils.isEmpty(unionid)) {
            throw new ValidatorException(this, errmsg);
        }
    }
}
