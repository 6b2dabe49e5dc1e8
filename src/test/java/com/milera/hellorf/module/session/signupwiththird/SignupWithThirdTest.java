/*
 * Checks signing up a new account from the third-party sign-up screen reached through QQ sign-in.
 * The form is filled with a fresh phone and the username "u" plus that phone, then submitted. The
 * flow is routed back through the sign-in controller. It must reach PerfectUserActivity with a
 * session for that username, bound to the QQ identity.
 */
package com.milera.hellorf.module.session.signupwiththird;

import android.app.Activity;
import android.content.Intent;

import com.milera.hellorf.R;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.session.ProfileUsers;
import com.milera.hellorf.module.session.ThirdFlow;
import com.milera.hellorf.module.session.perfectuser.PerfectUserActivity;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignupWithThirdTest {

    @Test
    public void signsUpBoundToTheQQIdentityAndGoesOnToTheProfile() throws Exception {
        ActivityController<SigninActivity> signin = ThirdFlow.startSignin();
        Intent signup = ThirdFlow.click(signin.get(), R.id.third_qq);
        Activity form = UiTest.start(signup);
        String phone = ProfileUsers.newPhone();
        // The phone and the account name are both derived from one fresh phone number, so runs do
        // not collide with earlier accounts.
        ThirdFlow.fillPassport(form, phone, "u" + phone);

        Intent next = ThirdFlow.redirect(signin, ThirdFlow.click(form, R.id.submit));
        assertEquals(PerfectUserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u" + phone, SessionManager.getInstance().getSession().hellorfUser.account);
        // No uid is known before sign-up, so the session's own uid is the one the QQ identity from
        // the first intent must be bound to.
        assertEquals(SessionManager.getInstance().getSessionUserId(), ThirdFlow.boundUid(signup));
    }
}
