/*
 * Wrapper over PassportApiService that callers use instead of the raw interface. Most methods
 * forward their arguments unchanged; the others fix the WeChat site id, chain the WeChat token
 * exchange into a third-party sign-in, and turn a non-positive old user id into an omitted field.
 * Nothing is sent until the returned Observable is subscribed, and errors from either step of the
 * WeChat chain reach the subscriber as onError.
 */
package com.milera.hellorf.data.api.passport;

import android.support.annotation.Nullable;

import com.milera.hellorf.data.api.entity.passport.LoginResultHelper;
import com.milera.hellorf.data.api.entity.passport.PhoneSmsCodeResult;
import com.milera.hellorf.data.api.entity.passport.RegisterResultHelper;
import com.milera.hellorf.data.api.entity.passport.SimpleResult;
import com.milera.hellorf.data.api.entity.passport.ThirdLoginResultHelper;
import com.milera.hellorf.data.api.entity.passport.WeixinToken;

import rx.Observable;
import rx.functions.Func1;

public class PassportApiServiceHelper {

    /**
     * The site id sent with every WeChat third-party sign-in made by thirdSigninWithWeixin.
     */
    private static final String SITE_ID_WEIXIN = "6";

    private final PassportApiService mPassportApiService;

    public PassportApiServiceHelper(PassportApiService passportApiService) {
        mPassportApiService = passportApiService;
    }

    /**
     * With a thirdId and siteId, the third account is bound to the signed in passport.
     */
    public Observable<LoginResultHelper> signin(String username, String password, @Nullable String thirdId, @Nullable String siteId) {
        return mPassportApiService.signin(username, password, thirdId, siteId);
    }

    public Observable<ThirdLoginResultHelper> thirdSignin(String thirdId, String siteId, String thirdUid, String expiresIn, @Nullable String extra) {
        return mPassportApiService.thirdSignin(thirdId, siteId, thirdUid, expiresIn, extra);
    }

    /**
     * Exchanges the auth code for a token, then signs in with its unionid. The token is handed
     * back in localExtraInfo.
     */
    public Observable<ThirdLoginResultHelper> thirdSigninWithWeixin(String appKey, String appSecret, String code) {
        // grant_type is fixed to authorization_code, the OAuth 2.0 grant that trades an
        // authorization code for an access token.
        return mPassportApiService.getWeixinToken(appKey, appSecret, code, "authorization_code")
                .flatMap(new Func1<WeixinToken, Observable<ThirdLoginResultHelper>>() {
                    @Override
                    public Observable<ThirdLoginResultHelper> call(final WeixinToken token) {
                        // Throwing inside flatMap turns a bad token into onError for the
                        // subscriber, so no sign-in request is sent.
                        token.validateOrThrow();
                        // unionid becomes third_id, openid becomes third_uid, expires_in is sent
                        // as text (7200 becomes "7200"), and access_token goes in the extra field.
                        return thirdSignin(token.unionid, SITE_ID_WEIXIN, token.openid, String.valueOf(token.expires_in), token.access_token)
                                .map(new Func1<ThirdLoginResultHelper, ThirdLoginResultHelper>() {
                                    @Override
                                    public ThirdLoginResultHelper call(ThirdLoginResultHelper helper) {
                                        // The token is captured by the closure and attached only
                                        // in memory; localExtraInfo is transient, so Gson never
                                        // writes it.
                                        helper.localExtraInfo = token;
                                        return helper;
                                    }
                                });
                    }
                });
    }

    /**
     * An oldUserId <= 0 means no old user.
     */
    public Observable<RegisterResultHelper> signup(@Nullable String thirdId, String phone, int oldUserId, String username, String password, String smsCode) {
        // Example: an oldUserId of 0 or -5 sends no old_uid field, while 42 sends old_uid=42.
        return mPassportApiService.signup(thirdId, phone, oldUserId > 0 ? oldUserId : null, username, password, smsCode);
    }

    public Observable<SimpleResult> sendSMSCode(String phone) {
        return mPassportApiService.sendSmsCode(phone);
    }

    public Observable<PhoneSmsCodeResult> validateSmsCode(String phone, String smsCode) {
        return mPassportApiService.validateSmsCode(phone, smsCode);
    }

    public Observable<PhoneSmsCodeResult> sendResetPasswordEmail(String email) {
        return mPassportApiService.sendResetPasswordEmail(email);
    }

    public Observable<SimpleResult> resetPassword(String phone, String password, String smsCode) {
        return mPassportApiService.resetPassword(phone, password, smsCode);
    }
}
