/*
 * Checks third-party sign-in for three providers on one sign-in activity. For each provider, a
 * first click on its button must open SignupWithThirdActivity carrying the provider's site id and
 * a third id that no other provider produced. The test then creates a fresh account and signs into
 * it through the passport API with that third id and site id. A second click on the same button
 * must go to PerfectUserActivity with the new account as the session user.
 */
package com.milera.hellorf.module.session.signin;

import android.content.Intent;

import com.milera.hellorf.R;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.passport.PassportApiServiceHelper;
import com.milera.hellorf.module.session.ProfileUsers;
import com.milera.hellorf.module.session.ThirdFlow;
import com.milera.hellorf.module.session.perfectuser.PerfectUserActivity;
import com.milera.hellorf.module.session.signupwiththird.SignupWithThirdActivity;
import com.milera.hellorf.module.session.signupwiththird.SignupWithThirdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThirdSigninTest {

    /**
     * Weixin's id is the unionid of the token its code is exchanged for: the second Weixin sign-in
     * finds the account only if the first one handed that id to the sign-up screen.
     */
    @Test
    public void newIdentityGoesToThirdSignupAndBoundOneSignsStraightIn() throws Exception {
        ActivityController<SigninActivity> signin = ThirdFlow.startSignin();
        PassportApiServiceHelper passport = new PassportApiServiceHelper(ApiServiceManager.getInstance().getPassportApiService());
        // Each row pairs a provider button id with the site id its sign-up intent must carry; the
        // number is compared with the extra as a string, so 3 must arrive as "3".
        int[][] providers = {{R.id.third_qq, 3}, {R.id.third_weibo, 2}, {R.id.third_weixin, 6}};
        Set<String> thirdIds = new HashSet<>();
        for (int[] provider : providers) {
            Intent signup = ThirdFlow.click(signin.get(), provider[0]);
            assertEquals(SignupWithThirdActivity.class.getName(), signup.getComponent().getClassName());
            String siteId = signup.getStringExtra(SignupWithThirdView.Params.EXTRA_SITE_ID);
            assertEquals(String.valueOf(provider[1]), siteId);
            String thirdId = signup.getStringExtra(SignupWithThirdView.Params.EXTRA_THIRD_ID);
            // HashSet.add returns false for an id already seen, so this fails if two providers
            // hand over the same third id, and the failure message is that id.
            assertTrue(thirdId, thirdIds.add(thirdId));

            String phone = ProfileUsers.newPhone();
            // The account name used for sign-in is "u" followed by the phone, with the shared test
            // password; the call blocks until its single reply arrives.
            int uid = ProfileUsers.signup(phone);
            passport.signin("u" + phone, ProfileUsers.PASSWORD, thirdId, siteId).toBlocking().single().validateOrThrow();
            // The identity now belongs to the account just created, so the same button must skip
            // sign-up and leave that uid in the session.
            Intent next = ThirdFlow.click(signin.get(), provider[0]);
            assertEquals(PerfectUserActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(uid, SessionManager.getInstance().getSessionUserId());
        }
    }
}
