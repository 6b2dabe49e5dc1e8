/*
 * Checks the 销售 tab. By default it queries the last month and shows a total line, per-sale rows
 * and paging in twenties. The start and end date pickers reject bad ranges with toasts, while a
 * valid range re-queries. Sales are added through StubAdmin with timestamps in seconds. pick
 * drives the date dialog, and day formats the expected date labels.
 */
package com.milera.hellorf.module.salelist;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.milera.hellorf.R;
import com.milera.hellorf.module.main.MainScreen;
import com.milera.hellorf.module.main.PassedUser;
import com.milera.hellorf.stubserver.StubAdmin;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaleListTest {

    private static final String TAB = "main_content_fragment_sale_list";
    /**
     * One day in seconds, matching the second-based timestamps passed to addSale.
     */
    private static final long DAY = 24 * 3600;

    @Test
    public void salesOfTheLastMonthWithTotalsAndPaging() throws Exception {
        String pid = new PassedUser("图片作者").upload(1).get(0);
        long now = System.currentTimeMillis() / 1000;
        // 3.5 now plus 20 sales of 1.5, ten minutes apart, gives 21 sales and 3.5 + 30 = 33.5. The
        // 9 from 40 days ago falls outside the default one-month range.
        StubAdmin.addSale(pid, 3.5, now);
        for (int i = 1; i <= 20; i++) {
            StubAdmin.addSale(pid, 1.5, now - i * 600);
        }
        StubAdmin.addSale(pid, 9, now - 40 * DAY);
        FragmentActivity main = MainScreen.open("销售");
        // The default range runs from a month ago to today. The newest sale comes first, with its
        // amount to two decimals and its time formatted to the second.
        UiTest.waitShowing(main, day(Calendar.MONTH, -1), day(Calendar.MONTH, 0), "共销售 21 张图片 收入合计 33.5 元",
                "ID: " + pid, "本次收入: 3.50 元", "销售时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now * 1000)));
        View page = MainScreen.tab(main, TAB);
        RecyclerView list = page.findViewById(R.id.recycler);
        // 20 rows plus one extra row. Reaching it loads the 21st sale at now − 20 × 600 s, and the
        // footer then reads no more results.
        assertEquals(20 + 1, list.getAdapter().getItemCount());
        list.scrollToPosition(20);
        UiTest.waitShowing(main, "销售时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((now - 20 * 600) * 1000)));
        list.scrollToPosition(21);
        UiTest.waitShowing(main, "没有更多结果了");
        assertEquals(21 + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void dateRangeRules() throws Exception {
        String pid = new PassedUser("图片作者").upload(1).get(0);
        long now = System.currentTimeMillis() / 1000;
        // One sale of 4.5 ten days ago and one of 2 now, for 6.5 in all.
        StubAdmin.addSale(pid, 4.5, now - 10 * DAY);
        StubAdmin.addSale(pid, 2, now);
        FragmentActivity main = MainScreen.open("销售");
        UiTest.waitShowing(main, "共销售 2 张图片 收入合计 6.5 元");
        View page = MainScreen.tab(main, TAB);
        // A start of tomorrow, later than today's end, is refused and the start stays a month
        // back. An end 40 days ago, before the start, is refused. An end of tomorrow, past today,
        // is refused. A start 3 days ago is accepted with no toast and leaves only today's sale: 1
        // sale, 2.0. Refused picks leave the totals unchanged.
        Object[][] cases = {
                {R.id.query_time_start, 1, "查询起始时间必须小于结束时间", day(Calendar.MONTH, -1)},
                {R.id.query_time_end, -40, "查询结束时间必须大于起始时间", "共销售 2 张图片 收入合计 6.5 元"},
                {R.id.query_time_end, 1, "查询结束时间不能大于今天", "共销售 2 张图片 收入合计 6.5 元"},
                {R.id.query_time_start, -3, null, "共销售 1 张图片 收入合计 2.0 元"},
        };
        for (Object[] c : cases) {
            ShadowToast.reset();
            pick(page, (Integer) c[0], (Integer) c[1]);
            // No toast maps to null, which matches the accepted row.
            assertEquals(c[2], ShadowToast.shownToastCount() == 0 ? null : ShadowToast.getTextOfLatestToast());
            UiTest.waitShowing(main, (String) c[3]);
        }
        // The shown range is now three days ago to today, so the refused end picks left the end
        // where it was.
        UiTest.waitShowing(main, day(Calendar.DAY_OF_MONTH, -3), day(Calendar.DAY_OF_MONTH, 0));
    }

    /**
     * Picks the date that many days from today in the field's date dialog, keeping the dialog's
     * time of day as the app does.
     */
    private static void pick(View page, int field, int days) {
        // The click opens the field's dialog, taken as the latest dialog shown.
        page.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click queued on the main looper, including the re-query.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats in the default time zone, the same one Calendar used for the shift.
     */
    private static String day(int field, int amount) {
        Calendar date = Calendar.getInstance();
        date.add(field, amount);
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }
}
