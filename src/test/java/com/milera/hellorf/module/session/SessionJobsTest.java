package com.milera.hellorf.module.session;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.milera.hellorf.R;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.module.session.forget.rpwe.ResetPasswordWithEmailActivity;
import com.milera.hellorf.module.session.forget.rpwh.ResetPasswordWithPhoneActivity;
import com.milera.hellorf.module.session.perfectuser.PerfectUserActivity;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.module.session.splash.SplashActivity;
import com.milera.hellorf.stubserver.StubAdmin;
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
    private final String mPhone = ProfileUsers.newPhone();
    private final String mUsername = "u" + mPhone;

    @Before
    public void signOut() {
        SessionManager.getInstance().setSession(null);
    }

    static ActivityController<SigninActivity> signin() throws Exception {
        ActivityController<SigninActivity> signin = Robolectric.buildActivity(SigninActivity.class,
                SigninActivity.startIntent(RuntimeEnvironment.getApplication())).setup();
        view(signin.get(), R.id.username);
        return signin;
    }

    /**
     * Hands the intent to the covered sign-in screen as Android does: it is not resumed while onNewIntent runs.
     */
    static void deliver(ActivityController<SigninActivity> signin, Intent intent) {
        signin.pause().stop().restart().newIntent(intent).resume();
    }

    private static View view(final Activity activity, final int id) throws Exception {
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id) != null;
            }
        }, 10000);
        return activity.findViewById(id);
    }

    private static void type(Activity activity, int id, String text) throws Exception {
        ((TextView) view(activity, id)).setText(text);
    }

    private static void click(Activity activity, int id) throws Exception {
        view(activity, id).performClick();
    }

    private static Intent next(final Activity from, Class<? extends Activity> expected) throws Exception {
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        }, 10000);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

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
        int uid = ProfileUsers.signup(mPhone);
        ProfileUsers.submitCompany(uid);
        StubAdmin.setUserPass(uid, 1, null);
        User stored = new User();
        stored.uid = uid;
        stored.perfect = true;
        stored.is_pass = 1;
        stored.name = "旧名字";
        SessionManager.getInstance().setSession(stored);

        Activity splash = UiTest.start(SplashActivity.startIntent(mApp));
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals("示例公司", sessionUser().name);
        assertEquals(mUsername, sessionUser().account);
    }

    @Test
    public void signupRedirectsThroughSigninToTheProfileScreen() throws Exception {
        ActivityController<SigninActivity> signin = signin();
        click(signin.get(), R.id.signup);
        Activity signup = UiTest.startNext(signin.get());
        type(signup, R.id.phone, mPhone);
        type(signup, R.id.username, mUsername);
        type(signup, R.id.password, ProfileUsers.PASSWORD);
        click(signup, R.id.sms_code_action_send);
        type(signup, R.id.sms_code, ProfileUsers.smsCodeSentTo(mPhone));
        click(signup, R.id.copyright);
        click(signup, R.id.submit);

        deliver(signin, next(signup, SigninActivity.class));
        next(signin.get(), PerfectUserActivity.class);
        assertEquals(mUsername, sessionUser().account);
        assertFalse(SessionManager.getInstance().isSessionUserPerfect());
    }

    @Test
    public void signinChecksTheFormThenShowsTheServerMessageThenRoutes() throws Exception {
        ProfileUsers.signup(mPhone);
        Activity signin = signin().get();
        click(signin, R.id.signin);
        toast("请输入用户名");
        type(signin, R.id.username, mUsername);
        click(signin, R.id.signin);
        toast("请输入密码");
        type(signin, R.id.password, ProfileUsers.PASSWORD + "x");
        click(signin, R.id.signin);
        toast("密码错误");
        assertFalse(SessionManager.getInstance().isSessionValid());

        type(signin, R.id.password, ProfileUsers.PASSWORD);
        click(signin, R.id.signin);
        next(signin, PerfectUserActivity.class);
        assertEquals(mUsername, sessionUser().account);
    }

    @Test
    public void resetByPhoneEndsSignedInWithTheNewPassword() throws Exception {
        ProfileUsers.signup(mPhone);
        ActivityController<SigninActivity> signin = signin();
        click(signin.get(), R.id.forget);
        Activity forget = UiTest.startNext(signin.get());
        type(forget, R.id.signin_id, mPhone);
        click(forget, R.id.submit);
        Activity phone = UiTest.startNext(forget);
        assertEquals(mPhone, ((TextView) view(phone, R.id.phone)).getText().toString());
        click(phone, R.id.sms_code_action_send);
        String code = ProfileUsers.smsCodeSentTo(mPhone);
        type(phone, R.id.sms_code, code.equals("000000") ? "111111" : "000000");
        click(phone, R.id.submit);
        toast("验证码错误");
        type(phone, R.id.sms_code, code);
        click(phone, R.id.submit);

        Activity reset = UiTest.start(next(phone, ResetPasswordWithPhoneActivity.class));
        type(reset, R.id.password, "New12345");
        type(reset, R.id.password_repeat, "New12345");
        click(reset, R.id.submit);
        deliver(signin, next(reset, SigninActivity.class));
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        next(signin.get(), PerfectUserActivity.class);
        assertEquals(mPhone, sessionUser().mobile);
    }

    @Test
    public void resetByEmailShowsTheAddressAndOpensTheMailSite() throws Exception {
        Activity signin = signin().get();
        click(signin, R.id.forget);
        Activity forget = UiTest.startNext(signin);
        String email = mUsername + "@example.com";
        type(forget, R.id.signin_id, email);
        click(forget, R.id.submit);

        Activity sent = UiTest.start(next(forget, ResetPasswordWithEmailActivity.class));
        assertEquals(email, ((TextView) view(sent, R.id.email)).getText().toString());
        click(sent, R.id.submit);
        assertEquals("http://mail.example.com", shadowOf(mApp).getNextStartedActivity().getDataString());
    }
}
