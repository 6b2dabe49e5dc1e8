package com.milera.hellorf.module.session.waituserpass;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.milera.hellorf.R;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.module.session.ProfileUsers;
import com.milera.hellorf.module.session.perfectuser.PerfectUserActivity;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.stubserver.StubAdmin;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaitUserPassTest {

    @Test
    public void pendingRejectedAndPassedUsersSeeTheirStateAndCanSignOut() throws Exception {
        String phone = ProfileUsers.newPhone();
        int uid = ProfileUsers.signup(phone);
        ProfileUsers.submitCompany(uid);
        SessionManager.getInstance().setSession(null);
        ActivityController<SigninActivity> signin = Robolectric.buildActivity(SigninActivity.class,
                SigninActivity.startIntent(RuntimeEnvironment.getApplication())).setup();

        Activity pending = signIn(signin.get(), "u" + phone, WaitUserPassActivity.class);
        List<String> texts = UiTest.showing(pending);
        assertTrue(texts.toString(), texts.contains("信息提交成功!") && texts.contains("资料已提交，请耐心等待审核\n"));
        assertEquals(View.GONE, pending.findViewById(R.id.edit_user_info).getVisibility());

        StubAdmin.setUserPass(uid, 2, "证件照片不清晰");
        Activity rejected = signIn(signin.get(), "u" + phone, WaitUserPassActivity.class);
        texts = UiTest.showing(rejected);
        assertTrue(texts.toString(), texts.contains("很遗憾，未能通过审核") && texts.contains("证件照片不清晰"));
        UiTest.withText(rejected, "修改资料").performClick();
        assertTrue(rejected.isFinishing());
        signin.newIntent(shadowOf(rejected).getNextStartedActivity());
        UiTest.settle(0);
        assertEquals(PerfectUserActivity.class.getName(), shadowOf(signin.get()).getNextStartedActivity().getComponent().getClassName());

        StubAdmin.setUserPass(uid, 1, null);
        signIn(signin.get(), "u" + phone, MainActivity.class);
        ShadowToast.reset();
        Activity passed = UiTest.start(WaitUserPassActivity.startIntent(RuntimeEnvironment.getApplication()));
        UiTest.settle(0);
        assertEquals("信息已通过审核，请重新打开应用.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, passed.findViewById(R.id.edit_user_info).getVisibility());
        passed.findViewById(R.id.app_bar_more).performClick();
        assertTrue(passed.isFinishing());
        assertEquals(SigninActivity.class.getName(), shadowOf(passed).getNextStartedActivity().getComponent().getClassName());
        assertNull(SessionManager.getInstance().getSession());
    }

    /**
     * Signs in on the sign-in screen and starts the screen it routes to, which must be of the expected kind.
     */
    private static Activity signIn(final Activity signin, String username, Class<? extends Activity> expected) throws Exception {
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signin.findViewById(R.id.signin) != null;
            }
        }, 10000);
        ((EditText) signin.findViewById(R.id.username)).setText(username);
        ((EditText) signin.findViewById(R.id.password)).setText(ProfileUsers.PASSWORD);
        signin.findViewById(R.id.signin).performClick();
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(signin).peekNextStartedActivity() != null;
            }
        }, 10000);
        Intent next = shadowOf(signin).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return expected == MainActivity.class ? null : waitShown(UiTest.start(next));
    }

    private static Activity waitShown(final Activity activity) throws Exception {
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.edit_user_info) != null;
            }
        }, 10000);
        return activity;
    }
}
