/*
 * Opens the 我的 tab as an approved user. For the about page and the customer-service page, it taps
 * the row, takes the activity that starts next, waits for the title and then waits for the content
 * view to contain a known line of the bundled text.
 */
package com.milera.hellorf.module.assetshcv;

import android.app.Activity;
import android.widget.TextView;

import com.milera.hellorf.R;
import com.milera.hellorf.module.main.MainScreen;
import com.milera.hellorf.module.main.PassedUser;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AssetsHtmlContentTest {

    @Test
    public void aboutAndCustomerServicePagesShowTheirBundledText() throws Exception {
        // The instance is unused; it is created for the approved session it puts in place.
        new PassedUser("赵六");
        Activity main = MainScreen.open("我的");
        String[][] pages = {{"关于我们", "本应用用于图片作者上传自己的作品"}, {"客服中心", "上传失败怎么办？"}};
        for (final String[] page : pages) {
            UiTest.waitShowing(main, page[0]);
            UiTest.withText(main, page[0]).performClick();
            final Activity html = UiTest.startNext(main);
            UiTest.waitShowing(html, page[0]);
            // Polled for up to 10 seconds because the text may be set after the title shows. The
            // null check covers the content view not existing yet.
            UiTest.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    TextView content = html.findViewById(R.id.content);
                    return content != null && content.getText().toString().contains(page[1]);
                }
            }, 10000);
        }
    }
}
