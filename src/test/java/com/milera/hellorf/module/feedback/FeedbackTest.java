/*
 * Walks the feedback screen opened from the 我的 tab. Sending empty text shows a toast and keeps the
 * screen open. Sending real text closes the screen with a success toast and leaves exactly that
 * text stored for the user on the stub server.
 */
package com.milera.hellorf.module.feedback;

import android.app.Activity;
import android.widget.EditText;

import com.milera.hellorf.R;
import com.milera.hellorf.module.main.MainScreen;
import com.milera.hellorf.module.main.PassedUser;
import com.milera.hellorf.stubserver.StubAdmin;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void emptyFeedbackIsRefusedAndTextReachesTheServer() throws Exception {
        PassedUser user = new PassedUser("王五");
        Activity main = MainScreen.open("我的");
        UiTest.waitShowing(main, "意见反馈");
        UiTest.withText(main, "意见反馈").performClick();
        Activity feedback = UiTest.startNext(main);
        UiTest.waitShowing(feedback, "[请输入您的意见或建议]");
        UiTest.withText(feedback, "发送").performClick();
        // The empty check answers right after the click, so the toast is read without waiting.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.edit)).setText("希望支持批量编辑");
        UiTest.withText(feedback, "发送").performClick();
        // The screen closes once the send completes, so the wait comes before the success toast is
        // read.
        UiTest.waitFinishing(feedback);
        assertEquals("反馈提交成功", ShadowToast.getTextOfLatestToast());
        // Exactly one entry is stored for this uid, which shows the refused empty send reached
        // nothing.
        assertEquals(Collections.singletonList("希望支持批量编辑"), StubAdmin.feedback(user.user.uid));
    }
}
