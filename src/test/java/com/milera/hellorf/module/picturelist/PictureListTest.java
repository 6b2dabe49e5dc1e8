/*
 * Checks the 图片 tab's list of the user's own pictures. It covers status labels, paging in twenties
 * with a footer row, the status filter with per-status counts, pull-to-refresh, and retrying a
 * failed first page. Pictures come from PassedUser.upload, with statuses set through StubAdmin.
 * Views are reached through MainScreen.tab using the fragment tag in TAB.
 */
package com.milera.hellorf.module.picturelist;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.milera.hellorf.R;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.module.main.MainScreen;
import com.milera.hellorf.module.main.PassedUser;
import com.milera.hellorf.stubserver.StubAdmin;
import com.milera.hellorf.testutil.UiTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureListTest {

    private static final String TAB = "main_content_fragment_picture_list";

    @Before
    public void drawFrames() {
        // the refresh spinner calls its listener when its animation ends, which takes drawn frames
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawingFrames() {
        // Switched off again so later tests run with Robolectric's default.
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void myPicturesByStatusPagedAndPulledToRefresh() throws Exception {
        PassedUser user = new PassedUser("图片作者");
        List<String> pids = user.upload(22);
        // Status 1 shows as 已通过 and 2 as 未通过; untouched uploads show 待审核.
        StubAdmin.setPictureStatus(pids.get(0), 1);
        StubAdmin.setPictureStatus(pids.get(1), 2);
        FragmentActivity main = MainScreen.open("图片");
        UiTest.waitShowing(main, "全部图片 (22)", "ID: " + pids.get(0), "状态: 已通过", "ID: " + pids.get(1), "状态: 未通过", "状态: 待审核");
        RecyclerView list = MainScreen.tab(main, TAB).findViewById(R.id.recycler);
        // The first page holds 20 pictures plus one extra row.
        assertEquals(20 + 1, list.getAdapter().getItemCount());

        // Reaching the extra row at 20 loads page two. Scrolling to 22 then shows the last picture
        // and the no-more footer, for 22 + 1 rows.
        list.scrollToPosition(20);
        UiTest.waitShowing(main, "ID: " + pids.get(20));
        list.scrollToPosition(22);
        UiTest.waitShowing(main, "ID: " + pids.get(21), "没有更多结果了");
        assertEquals(22 + 1, list.getAdapter().getItemCount());

        ((View) UiTest.withText(main, "全部图片 (22)").getParent()).performClick();
        UiTest.waitShowing(main, "待审核 (20)", "已通过 (1)", "未通过 (1)");
        UiTest.withText(main, "已通过 (1)").performClick();
        UiTest.waitShowing(main, "已通过 (1)", "ID: " + pids.get(0), "没有更多结果了");
        // Filtering to 已通过 leaves only the passed picture.
        assertFalse(UiTest.showing(main).contains("状态: 待审核"));

        // The new picture shows only after the pull, giving the passed list two entries and then
        // the footer.
        String added = user.upload(1).get(0);
        StubAdmin.setPictureStatus(added, 1);
        pullDown(MainScreen.tab(main, TAB).findViewById(R.id.refresh_layout));
        UiTest.waitShowing(main, "ID: " + added, "ID: " + pids.get(0), "没有更多结果了");
    }

    @Test
    public void failedPageRetriesOnTapAndCountsComeWithTheTab() throws Exception {
        User unknown = new User();
        // A uid no signup produced, so the server answers that the user does not exist and the
        // first page fails.
        unknown.uid = Integer.MAX_VALUE;
        SessionManager.getInstance().setSession(unknown);
        FragmentActivity main = MainScreen.open("图片");
        UiTest.waitShowing(main, "全部图片", "加载失败，点击重试");
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());

        // PassedUser signs in a different user, so the retry loads that user's single picture.
        String pid = new PassedUser("图片作者").upload(1).get(0);
        UiTest.withText(main, "加载失败，点击重试").performClick();
        UiTest.waitShowing(main, "ID: " + pid, "没有更多结果了");

        // Leaving and returning to the tab refetches the counts. settle gives that time before the
        // filter opens with the new user's numbers.
        UiTest.withText(main, "我的").performClick();
        UiTest.withText(main, "图片").performClick();
        UiTest.settle(1000);
        ((View) UiTest.withText(main, "全部图片").getParent()).performClick();
        UiTest.waitShowing(main, "全部图片 (1)", "待审核 (1)", "已通过 (0)", "未通过 (0)");
    }

    /**
     * Drags down from y 10 to 600 in 30-pixel moves and then lifts, all with one timestamp, far
     * enough to start a refresh.
     */
    private static void pullDown(View view) throws Exception {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 600, 0));
    }
}
