/*
 * Checks binding a third-party identity to an account that already exists. The account is created
 * first, then QQ sign-in leads to the third-party sign-up form and on to the bind screen, where
 * the account's name and password are entered. After submit, the flow must reach
 * PerfectUserActivity with that account in the session and bound to the QQ identity.
 */
package com.milera.hellorf.module.session.signinandbind;

import android.app.Activity;
import android.content.Intent;

import com.milera.hellorf.R;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.session.ProfileUsers;
import com.milera.hellorf.module.session.ThirdFlow;
import com.milera.hellorf.module.session.perfectuser.PerfectUserActivity;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.module.session.signupwiththird.SignupWithThirdActivity;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SigninAndBindTest {

    @Test
    public void signsInToAnExistingAccountAndBindsTheIdentity() throws Exception {
        String phone = ProfileUsers.newPhone();
        int uid = ProfileUsers.signup(phone);
        ActivityController<SigninActivity> signin = ThirdFlow.startSignin();
        Intent signup = ThirdFlow.click(signin.get(), R.id.third_qq);
        // covered by the next screen, so its window is not shown
        Activity signupForm = Robolectric.buildActivity(SignupWithThirdActivity.class, signup).setup().get();
        // The bind button on the sign-up form yields an Intent, and that intent is started as the
        // bind screen.
        Activity bind = UiTest.start(ThirdFlow.click(signupForm, R.id.bind_zcool_id));
        // The account name is "u" plus the phone, the same pattern used for every ProfileUsers
        // account in these tests.
        UiTest.type(bind, R.id.username, "u" + phone);
        UiTest.type(bind, R.id.password, ProfileUsers.PASSWORD);

        // The submit result is passed back through the original sign-in controller, and the screen
        // that comes out of that is the one checked.
        Intent next = ThirdFlow.redirect(signin, ThirdFlow.click(bind, R.id.submit));
        assertEquals(PerfectUserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, SessionManager.getInstance().getSessionUserId());
        // The identity is read from the first sign-up intent, so it must resolve to the
        // pre-existing uid and not to a new account.
        assertEquals(uid, ThirdFlow.boundUid(signup));
    }
}
