/*
 * Opens the main screen, clicks 我的, and waits for the name of the PassedUser and a fixed app line.
 * It then signs out through the confirm dialog and checks three things: the session is cleared,
 * the main screen finishes and the sign-in screen opens.
 */
package com.milera.hellorf.module.userprofile;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.module.main.PassedUser;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Test
    public void profileShowsUserAndAppThenSignsOutAfterConfirming() throws Exception {
        // The object is dropped at once, so only its constructor's effects count; the name given
        // is the one the screen must show.
        new PassedUser("李四");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.startIntent(RuntimeEnvironment.getApplication())).setup();
        MainActivity main = controller.get();
        UiTest.withText(main, "我的").performClick();
        UiTest.waitShowing(main, "李四", "图片上传 V1.2.61");
        UiTest.withText(main, "退出登录").performClick();
        // The cast assumes the latest shown dialog is a support AlertDialog; any other dialog
        // fails here with ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive click posted to the main looper, so the sign-out has finished and
        // recorded its intents before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // the sign-out intent reaches the running main screen (SINGLE_TOP | CLEAR_TOP)
        controller.newIntent(shadowOf(main).getNextStartedActivity());
        assertNull(SessionManager.getInstance().getSession());
        assertTrue(main.isFinishing());
        // The intent given to newIntent above was taken off the recorded list, so this starts the
        // one after it, which must be the sign-in screen.
        Activity signin = UiTest.startNext(main);
        assertEquals(SigninActivity.class, signin.getClass());
        UiTest.waitShowing(signin, "登录", "注册账号");
    }
}
