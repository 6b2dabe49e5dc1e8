/*
 * With the session cleared, opens the sign-up screen. For each of the two terms links it clicks
 * the link and checks that a web page screen starts showing the title without its book-title
 * marks.
 */
package com.milera.hellorf.module.webview;

import android.app.Activity;

import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.session.signup.SignupActivity;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void signupTermsLinksOpenTitledWebPages() throws Exception {
        SessionManager.getInstance().setSession(null);
        Activity signup = UiTest.start(SignupActivity.startIntent(RuntimeEnvironment.getApplication()));
        for (String title : new String[]{"版权声明", "隐私保护"}) {
            // Waits before clicking because withText neither waits nor retries and fails at once
            // when the text is not yet shown.
            UiTest.waitShowing(signup, "《" + title + "》");
            UiTest.withText(signup, "《" + title + "》").performClick();
            Activity web = UiTest.startNext(signup);
            assertEquals(WebActivity.class, web.getClass());
            UiTest.waitShowing(web, title, "关闭");
        }
    }
}
