package com.milera.hellorf.module.session;

import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.HellorfApiServiceHelper;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.data.api.entity.passport.RegisterResult;
import com.milera.hellorf.data.api.passport.PassportApiServiceHelper;
import com.milera.hellorf.stubserver.StubAdmin;
import com.milera.hellorf.testutil.UiTest;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Accounts made through the app's own API calls and the stub server's back office.
 */
public final class ProfileUsers {

    public static final String PASSWORD = "secret1";

    private static final Random RANDOM = new Random();

    private ProfileUsers() {
    }

    public static String newPhone() {
        return String.format(Locale.US, "17%09d", RANDOM.nextInt(1000000000));
    }

    /**
     * Signs up a passport with username "u" + its phone; returns the uid.
     */
    public static int signup(String phone) throws IOException {
        PassportApiServiceHelper passport = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService());
        passport.sendSMSCode(phone).toBlocking().single().validateOrThrow();
        RegisterResult registered = RegisterResult.create(passport.signup(null, phone, 0, "u" + phone, PASSWORD,
                StubAdmin.smsCode(phone)).toBlocking().single());
        registered.validateOrThrow();
        return registered.userId;
    }

    /**
     * An account with no phone on record (a third-party identity only).
     */
    public static int withoutPhone() throws IOException {
        return StubAdmin.halfBindThird("qq" + newPhone());
    }

    /**
     * Saves a type-2 profile and has the server check it: the user waits for review.
     */
    public static void submitCompany(int uid, String name) {
        HellorfApiServiceHelper.updateAndGetUserInfo(api(), uid, new HellorfApiServiceHelper.UpdateUserInfoParamsBuilder()
                .setType(2).setName(name).setCardNo1("911100001234").setCantact("王五").build(), true)
                .toBlocking().single().validateOrThrow();
    }

    public static User info(int uid) {
        ApiResponse<User> response = api().getUserInfo(uid).toBlocking().single();
        response.validateOrThrow();
        return response.data;
    }

    /**
     * Puts the user as the server has it now in the session, as the sign-in screens do.
     */
    public static User signIn(int uid) {
        User user = info(uid);
        SessionManager.getInstance().setSession(user);
        return user;
    }

    /**
     * Waits until the server has sent a code to the phone and returns it.
     */
    public static String smsCodeSentTo(final String phone) throws Exception {
        final String[] code = new String[1];
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    code[0] = StubAdmin.smsCode(phone);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }, 10000);
        return code[0];
    }

    private static HellorfApiService api() {
        return ApiServiceManager.getInstance().getHellorfApiService();
    }
}
