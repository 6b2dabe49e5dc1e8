package com.milera.hellorf.module.session;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.milera.hellorf.R;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.entity.passport.ThirdLoginResultHelper;
import com.milera.hellorf.data.api.passport.PassportApiServiceHelper;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.module.session.signupwiththird.SignupWithThirdView;
import com.milera.hellorf.testutil.UiTest;

import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/**
 * Steps the third-party passport tests share: the sign-in screen, clicks that open a screen, the
 * passport form with its SMS code, and the redirect back through the sign-in screen.
 */
public final class ThirdFlow {

    private ThirdFlow() {
    }

    @NonNull
    public static ActivityController<SigninActivity> startSignin() throws Exception {
        SessionManager.getInstance().setSession(null);
        return SessionJobsTest.signin();
    }

    /**
     * Clicks the view with the id once the screen shows it and returns the intent of the screen it opens.
     */
    @NonNull
    public static Intent click(@NonNull Activity activity, int id) throws Exception {
        UiTest.view(activity, id).performClick();
        return UiTest.nextStarted(activity);
    }

    /**
     * Hands the redirect to the covered sign-in screen and returns the screen it routes to.
     */
    @NonNull
    public static Intent redirect(@NonNull ActivityController<SigninActivity> signin, @NonNull Intent redirect) throws Exception {
        assertEquals(SigninActivity.class.getName(), redirect.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, redirect.getFlags() & flags);
        SessionJobsTest.deliver(signin, redirect);
        return UiTest.nextStarted(signin.get());
    }

    /**
     * Types the phone, asks for the SMS code and types it with the username and password.
     */
    public static void fillPassport(@NonNull Activity form, @NonNull String phone, @NonNull String username) throws Exception {
        UiTest.type(form, R.id.phone, phone);
        UiTest.view(form, R.id.sms_code_action_send).performClick();
        UiTest.type(form, R.id.sms_code, ProfileUsers.smsCodeSentTo(phone));
        UiTest.type(form, R.id.username, username);
        UiTest.type(form, R.id.password, ProfileUsers.PASSWORD);
    }

    /**
     * The account the server signs the sign-up screen's identity in to; it must have a complete passport.
     */
    public static int boundUid(@NonNull Intent signupWithThird) {
        String thirdId = signupWithThird.getStringExtra(SignupWithThirdView.Params.EXTRA_THIRD_ID);
        ThirdLoginResultHelper result = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService())
                .thirdSignin(thirdId, signupWithThird.getStringExtra(SignupWithThirdView.Params.EXTRA_SITE_ID), thirdId, null, null)
                .toBlocking().single();
        assertEquals("0", result.data.third);
        return result.data.uid;
    }
}
