/*
 * Runs the sign-in flows through their real screens against the stub server. It covers splash
 * routing with and without a stored session, sign-up returning through sign-in to the profile
 * screen, sign-in form checks, and password reset by phone and by email. Each test starts signed
 * out, with a random phone and a "u" + phone username. Screens are chained by reading the intent
 * each one starts. SigninActivity is kept in an ActivityController so that intents can be handed
 * back to it through deliver.
 */
package com.milera.hellorf.module.session;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.milera.hellorf.R;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.SessionManagerTest;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.module.main.PassedUser;
import com.milera.hellorf.module.session.forget.rpwe.ResetPasswordWithEmailActivity;
import com.milera.hellorf.module.session.forget.rpwh.ResetPasswordWithPhoneActivity;
import com.milera.hellorf.module.session.perfectuser.PerfectUserActivity;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.module.session.splash.SplashActivity;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test signs up with its own random phone.
     */
    private final String mPhone = ProfileUsers.newPhone();
    private final String mUsername = "u" + mPhone;

    @Before
    public void signOut() {
        // Runs before every test, so splash and sign-in always start signed out.
        SessionManager.getInstance().setSession(null);
    }

    /**
     * Returns the controller rather than the activity so later intents can be delivered to the
     * same screen.
     */
    static ActivityController<SigninActivity> signin() throws Exception {
        ActivityController<SigninActivity> signin = Robolectric.buildActivity(SigninActivity.class,
                SigninActivity.startIntent(RuntimeEnvironment.getApplication())).setup();
        UiTest.view(signin.get(), R.id.username);
        return signin;
    }

    /**
     * Hands the intent to the covered sign-in screen as Android does: it is not resumed while onNewIntent runs.
     */
    static void deliver(ActivityController<SigninActivity> signin, Intent intent) {
        // Pause and stop model the screen being covered. Restart and newIntent hand it the intent,
        // and resume lets it route onward.
        signin.pause().stop().restart().newIntent(intent).resume();
    }

    /**
     * Asserts which screen the next started intent targets and returns the intent, to be started
     * or delivered.
     */
    private static Intent next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent intent = UiTest.nextStarted(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Server answers arrive asynchronously, so the latest toast is polled for up to 10 seconds.
     */
    private static void toast(final String expected) throws Exception {
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
    }

    private static User sessionUser() {
        return SessionManager.getInstance().getSession().hellorfUser;
    }

    @Test
    public void splashWithoutSessionOpensSignin() throws Exception {
        Activity splash = UiTest.start(SplashActivity.startIntent(mApp));
        next(splash, SigninActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashRefreshesTheStoredSessionThroughUserInfo() throws Exception {
        User passed = new PassedUser("示例公司").user;
        // The stored copy carries an old name. The splash must replace it with the server's user
        // info, so both the name and the account come from the server afterwards.
        User stored = SessionManagerTest.user(passed.uid, true, 1);
        stored.name = "旧名字";
        SessionManager.getInstance().setSession(stored);

        Activity splash = UiTest.start(SplashActivity.startIntent(mApp));
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals("示例公司", sessionUser().name);
        assertEquals(passed.account, sessionUser().account);
    }

    @Test
    public void signupRedirectsThroughSigninToTheProfileScreen() throws Exception {
        ActivityController<SigninActivity> signin = signin();
        UiTest.view(signin.get(), R.id.signup).performClick();
        Activity signup = UiTest.startNext(signin.get());
        UiTest.type(signup, R.id.phone, mPhone);
        UiTest.type(signup, R.id.username, mUsername);
        UiTest.type(signup, R.id.password, ProfileUsers.PASSWORD);
        UiTest.view(signup, R.id.sms_code_action_send).performClick();
        UiTest.type(signup, R.id.sms_code, ProfileUsers.smsCodeSentTo(mPhone));
        UiTest.view(signup, R.id.copyright).performClick();
        UiTest.view(signup, R.id.submit).performClick();

        // Submitting sign-up starts SigninActivity. Once given that intent, it opens
        // PerfectUserActivity, because the new user has no profile and perfect is false.
        deliver(signin, next(signup, SigninActivity.class));
        next(signin.get(), PerfectUserActivity.class);
        assertEquals(mUsername, sessionUser().account);
        assertFalse(SessionManager.getInstance().isSessionUserPerfect());
    }

    @Test
    public void signinChecksTheFormThenShowsTheServerMessageThenRoutes() throws Exception {
        ProfileUsers.signup(mPhone);
        Activity signin = signin().get();
        // An empty username, then an empty password, are each refused with a toast. A wrong
        // password shows the server's message and leaves the session invalid.
        UiTest.view(signin, R.id.signin).performClick();
        toast("请输入用户名");
        UiTest.type(signin, R.id.username, mUsername);
        UiTest.view(signin, R.id.signin).performClick();
        toast("请输入密码");
        UiTest.type(signin, R.id.password, ProfileUsers.PASSWORD + "x");
        UiTest.view(signin, R.id.signin).performClick();
        toast("密码错误");
        assertFalse(SessionManager.getInstance().isSessionValid());

        UiTest.type(signin, R.id.password, ProfileUsers.PASSWORD);
        UiTest.view(signin, R.id.signin).performClick();
        next(signin, PerfectUserActivity.class);
        assertEquals(mUsername, sessionUser().account);
    }

    @Test
    public void resetByPhoneEndsSignedInWithTheNewPassword() throws Exception {
        ProfileUsers.signup(mPhone);
        ActivityController<SigninActivity> signin = signin();
        UiTest.view(signin.get(), R.id.forget).performClick();
        Activity forget = UiTest.startNext(signin.get());
        UiTest.type(forget, R.id.signin_id, mPhone);
        UiTest.view(forget, R.id.submit).performClick();
        Activity phone = UiTest.startNext(forget);
        assertEquals(mPhone, UiTest.<TextView>view(phone, R.id.phone).getText().toString());
        UiTest.view(phone, R.id.sms_code_action_send).performClick();
        String code = ProfileUsers.smsCodeSentTo(mPhone);
        // A code that is sure to differ from the one sent, so the server refuses it.
        UiTest.type(phone, R.id.sms_code, code.equals("000000") ? "111111" : "000000");
        UiTest.view(phone, R.id.submit).performClick();
        toast("验证码错误");
        UiTest.type(phone, R.id.sms_code, code);
        UiTest.view(phone, R.id.submit).performClick();

        // After the new password is saved, sign-in receives the reset's intent, toasts success and
        // signs in the phone's user.
        Activity reset = UiTest.start(next(phone, ResetPasswordWithPhoneActivity.class));
        UiTest.type(reset, R.id.password, "New12345");
        UiTest.type(reset, R.id.password_repeat, "New12345");
        UiTest.view(reset, R.id.submit).performClick();
        deliver(signin, next(reset, SigninActivity.class));
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        next(signin.get(), PerfectUserActivity.class);
        assertEquals(mPhone, sessionUser().mobile);
    }

    @Test
    public void resetByEmailShowsTheAddressAndOpensTheMailSite() throws Exception {
        Activity signin = signin().get();
        UiTest.view(signin, R.id.forget).performClick();
        Activity forget = UiTest.startNext(signin);
        // The reset screen shows this address, and its submit opens a mail site derived from the
        // address's domain.
        String email = mUsername + "@example.com";
        UiTest.type(forget, R.id.signin_id, email);
        UiTest.view(forget, R.id.submit).performClick();

        Activity sent = UiTest.start(next(forget, ResetPasswordWithEmailActivity.class));
        assertEquals(email, UiTest.<TextView>view(sent, R.id.email).getText().toString());
        UiTest.view(sent, R.id.submit).performClick();
        assertEquals("http://mail.example.com", shadowOf(mApp).getNextStartedActivity().getDataString());
    }
}
