/*
 * Retrofit declaration of the passport endpoints, resolved against the base URL of the client that
 * ApiServiceManager builds. Each method returns an RxJava Observable that sends its request only
 * when subscribed. Most calls are form-encoded POSTs whose Field names are the wire names, and
 * Retrofit leaves a form field out when its value is null, which the nullable ids rely on. The
 * WeChat token exchange is a GET with query parameters on a relative path, so it also goes to that
 * same base URL.
 */
package com.milera.hellorf.data.api.passport;

import com.milera.hellorf.data.api.entity.passport.LoginResultHelper;
import com.milera.hellorf.data.api.entity.passport.PhoneSmsCodeResult;
import com.milera.hellorf.data.api.entity.passport.RegisterResultHelper;
import com.milera.hellorf.data.api.entity.passport.SimpleResult;
import com.milera.hellorf.data.api.entity.passport.ThirdLoginResultHelper;
import com.milera.hellorf.data.api.entity.passport.WeixinToken;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface PassportApiService {

    /**
     * When thirdId and siteId are null the third_id and site_id fields are left out, giving a
     * plain password sign-in.
     */
    @FormUrlEncoded
    @POST("passport/signin")
    Observable<LoginResultHelper> signin(@Field("username") String username, @Field("password") String password,
                                         @Field("third_id") String thirdId, @Field("site_id") String siteId);

    @FormUrlEncoded
    @POST("passport/third-signin")
    Observable<ThirdLoginResultHelper> thirdSignin(@Field("third_id") String thirdId, @Field("site_id") String siteId,
                                                   @Field("third_uid") String thirdUid, @Field("expires_in") String expiresIn,
                                                   @Field("extra") String extra);

    /**
     * The path is relative, so this request is sent to the configured server base URL and not to a
     * separate host.
     */
    @GET("sns/oauth2/access_token")
    Observable<WeixinToken> getWeixinToken(@Query("appid") String appId, @Query("secret") String secret,
                                           @Query("code") String code, @Query("grant_type") String grantType);

    /**
     * oldUserId is a boxed Integer so that null drops old_uid from the form;
     * PassportApiServiceHelper passes null for any id of 0 or less.
     */
    @FormUrlEncoded
    @POST("passport/signup")
    Observable<RegisterResultHelper> signup(@Field("third_id") String thirdId, @Field("mobile") String phone,
                                            @Field("old_uid") Integer oldUserId, @Field("username") String username,
                                            @Field("password") String password, @Field("sms_code") String smsCode);

    @FormUrlEncoded
    @POST("passport/sms-code")
    Observable<SimpleResult> sendSmsCode(@Field("mobile") String phone);

    /**
     * The check reply has only a result and a message, so it shares the PhoneSmsCodeResult shape
     * with the reset email call.
     */
    @FormUrlEncoded
    @POST("passport/sms-code/check")
    Observable<PhoneSmsCodeResult> validateSmsCode(@Field("mobile") String phone, @Field("sms_code") String smsCode);

    @FormUrlEncoded
    @POST("passport/password/email")
    Observable<PhoneSmsCodeResult> sendResetPasswordEmail(@Field("email") String email);

    @FormUrlEncoded
    @POST("passport/password/reset")
    Observable<SimpleResult> resetPassword(@Field("mobile") String phone, @Field("password") String password,
                                           @Field("sms_code") String smsCode);
}
