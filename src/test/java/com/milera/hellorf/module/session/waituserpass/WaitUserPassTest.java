/*
 * Walks one account through the review states of WaitUserPassActivity. After submitting a company,
 * sign-in shows the pending text with no edit button. After the stub admin rejects the account
 * with a reason, sign-in shows that reason, and editing leads to PerfectUserActivity. After the
 * stub admin passes it, sign-in goes to MainActivity, and opening the waiting screen directly
 * shows a toast and offers sign-out. Every sign-in reuses one SigninActivity through the signIn
 * helper.
 */
package com.milera.hellorf.module.session.waituserpass;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.milera.hellorf.R;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.module.session.ProfileUsers;
import com.milera.hellorf.module.session.ThirdFlow;
import com.milera.hellorf.module.session.perfectuser.PerfectUserActivity;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.stubserver.StubAdmin;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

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
        ProfileUsers.submitCompany(uid, "示例公司");
        ActivityController<SigninActivity> signin = ThirdFlow.startSignin();

        Activity pending = signIn(signin.get(), "u" + phone, WaitUserPassActivity.class);
        List<String> texts = UiTest.showing(pending);
        // The full list of visible texts is the failure message; the pending text ends with a
        // newline, so it must match including that newline.
        assertTrue(texts.toString(), texts.contains("信息提交成功!") && texts.contains("资料已提交，请耐心等待审核\n"));
        assertEquals(View.GONE, pending.findViewById(R.id.edit_user_info).getVisibility());

        // setUserPass takes the uid, a status code and a reason. Code 2 comes with the rejection
        // reason here; after code 1, with no reason, sign-in reaches MainActivity.
        StubAdmin.setUserPass(uid, 2, "证件照片不清晰");
        Activity rejected = signIn(signin.get(), "u" + phone, WaitUserPassActivity.class);
        texts = UiTest.showing(rejected);
        assertTrue(texts.toString(), texts.contains("很遗憾，未能通过审核") && texts.contains("证件照片不清晰"));
        // The edit button finishes the rejected screen and starts an activity, which, routed
        // through the sign-in controller, must end on PerfectUserActivity.
        UiTest.withText(rejected, "修改资料").performClick();
        assertTrue(rejected.isFinishing());
        Intent edit = ThirdFlow.redirect(signin, shadowOf(rejected).getNextStartedActivity());
        assertEquals(PerfectUserActivity.class.getName(), edit.getComponent().getClassName());

        StubAdmin.setUserPass(uid, 1, null);
        signIn(signin.get(), "u" + phone, MainActivity.class);
        // Toasts are cleared so the check below sees only the toast from the screen started next.
        ShadowToast.reset();
        Activity passed = UiTest.start(WaitUserPassActivity.startIntent(RuntimeEnvironment.getApplication()));
        UiTest.settle(0);
        assertEquals("信息已通过审核，请重新打开应用.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, passed.findViewById(R.id.edit_user_info).getVisibility());
        // On the passed screen this button signs out: the activity finishes, SigninActivity is
        // started and the session becomes null.
        passed.findViewById(R.id.app_bar_more).performClick();
        assertTrue(passed.isFinishing());
        assertEquals(SigninActivity.class.getName(), shadowOf(passed).getNextStartedActivity().getComponent().getClassName());
        assertNull(SessionManager.getInstance().getSession());
    }

    /**
     * Signs in on the sign-in screen and starts the screen it routes to, which must be of the expected kind.
     */
    private static Activity signIn(Activity signin, String username, Class<? extends Activity> expected) throws Exception {
        UiTest.type(signin, R.id.username, username);
        UiTest.type(signin, R.id.password, ProfileUsers.PASSWORD);
        signin.findViewById(R.id.signin).performClick();
        // The screen that sign-in routes to must be of the expected class before anything else is
        // checked.
        Intent next = UiTest.nextStarted(signin);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // MainActivity is only checked, not started, so null comes back; the one caller that
        // expects it ignores the result.
        if (expected == MainActivity.class) {
            return null;
        }
        // Waiting-screen callers read edit_user_info from the returned activity, so that view is
        // looked up before returning.
        Activity shown = UiTest.start(next);
        UiTest.view(shown, R.id.edit_user_info);
        return shown;
    }
}
