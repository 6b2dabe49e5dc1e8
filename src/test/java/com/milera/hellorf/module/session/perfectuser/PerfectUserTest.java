/*
 * Exercises the profile-completion screen against stub-server users. It covers a personal profile
 * verified by SMS, a company profile for a user who already has a phone, the agreement link, and
 * the order of validation toasts. Each test signs a ProfileUsers user in, starts the screen and
 * finds the visible tab's form through shownForm. app_bar_more acts as submit, and success is read
 * from the screen finishing and the intent it started, then checked against the server's stored
 * user.
 */
package com.milera.hellorf.module.session.perfectuser;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.milera.hellorf.R;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.module.assetspdf.AssetsPdfActivity;
import com.milera.hellorf.module.session.ProfileUsers;
import com.milera.hellorf.module.session.uploadusercard.UploadUserCardActivity;
import com.milera.hellorf.module.session.waituserpass.WaitUserPassActivity;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerfectUserTest {

    @Test
    public void personalProfileWithSmsCodeLeadsToCardUpload() throws Exception {
        // A user with no phone, so the personal form needs a new number and its SMS code.
        int uid = ProfileUsers.withoutPhone();
        ProfileUsers.signIn(uid);
        Activity activity = UiTest.start(PerfectUserActivity.startIntent(RuntimeEnvironment.getApplication()));
        View form = shownForm(activity);
        String phone = ProfileUsers.newPhone();
        type(form, R.id.username, "张三");
        type(form, R.id.phone_new, phone);
        form.findViewById(R.id.sms_code_action_send).performClick();
        type(form, R.id.sms_code, ProfileUsers.smsCodeSentTo(phone));
        // Ticks the agreement box; without it, submission stops at the agreement message.
        form.findViewById(R.id.copyright1).performClick();
        activity.findViewById(R.id.app_bar_more).performClick();

        Intent next = finishedFor(activity);
        assertEquals(UploadUserCardActivity.class.getName(), next.getComponent().getClassName());
        User user = ProfileUsers.info(uid);
        assertEquals("张三", user.name);
        assertEquals(1, user.type);
        assertEquals(phone, user.mobile);
        assertEquals(phone, SessionManager.getInstance().getSession().hellorfUser.mobile);
    }

    @Test
    public void companyProfileIsCheckedAndWaitsForReview() throws Exception {
        String phone = ProfileUsers.newPhone();
        // Signed up with a phone, so the company form shows it as the old number and hides the
        // new-phone SMS section, letting the profile submit without a code.
        int uid = ProfileUsers.signup(phone);
        ProfileUsers.signIn(uid);
        Activity activity = UiTest.start(PerfectUserActivity.startIntent(RuntimeEnvironment.getApplication()));
        // Waits for the initial tab before switching, so the tab label exists to click.
        shownForm(activity);
        ((View) UiTest.withText(activity, "机构用户").getParent()).performClick();
        View form = shownForm(activity);
        assertEquals(phone, ((TextView) form.findViewById(R.id.phone_old)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.phone_sms_validator_sub_new).getVisibility());
        type(form, R.id.company_name, "示例公司");
        type(form, R.id.company_card_no1, "911100001234");
        type(form, R.id.username, "王五");
        form.findViewById(R.id.copyright1).performClick();
        activity.findViewById(R.id.app_bar_more).performClick();

        Intent next = finishedFor(activity);
        assertEquals(WaitUserPassActivity.class.getName(), next.getComponent().getClassName());
        User user = ProfileUsers.info(uid);
        assertEquals(2, user.type);
        assertEquals("示例公司", user.name);
        // The contact name is stored in cantact, while the company name is stored in name.
        assertEquals("王五", user.cantact);
        assertEquals("911100001234", user.card_no1);
        assertTrue(user.perfect);
        // A perfect profile with is_pass 0 is the state the redirect rules send to the waiting
        // screen.
        assertEquals(0, user.is_pass);
        assertTrue(SessionManager.getInstance().isSessionUserPerfect());
    }

    @Test
    public void agreementTextOpensThePdf() throws Exception {
        ProfileUsers.signIn(ProfileUsers.withoutPhone());
        Activity activity = UiTest.start(PerfectUserActivity.startIntent(RuntimeEnvironment.getApplication()));
        shownForm(activity).findViewById(R.id.copyright1_text).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssetsPdfActivity.class.getName(), next.getComponent().getClassName());
        Activity pdf = UiTest.start(next);
        InputStream in = pdf.getAssets().open("hellorf/hellorf_copyright.pdf");
        // The expected status text is built from the asset's available() byte count, so it follows
        // the bundled file's size.
        String loaded = "PDF (" + in.available() + " 字节)";
        in.close();
        UiTest.waitShowing(pdf, loaded);
        assertTrue(UiTest.showing(pdf).toString().contains("编辑类图片作者协议"));
    }

    /**
     * Each field's message must appear before that field is filled. The personal phone row runs
     * twice: a ten-digit number still gets the phone message, then eleven digits pass. After that
     * every field is valid except the code 000000, which the server refuses.
     */
    @Test
    public void formsToastTheFirstMissingFieldAndAWrongCodeSavesNothing() throws Exception {
        int uid = ProfileUsers.withoutPhone();
        ProfileUsers.signIn(uid);
        Activity activity = UiTest.start(PerfectUserActivity.startIntent(RuntimeEnvironment.getApplication()));
        fillInOrder(activity, shownForm(activity),
                new int[] {R.id.username, R.id.phone_new, R.id.phone_new, R.id.sms_code, R.id.copyright1},
                new String[] {"张三", "1380013800", "13800138000", "000000", null},
                new String[] {"请输入真实姓名", "请输入有效手机号码", "请输入有效手机号码", "请输入短信验证码",
                        "请阅读并同意《"});
        submitAndExpect(activity, "验证码错误");
        // The name stays unsaved on the server because the wrong code stopped the save.
        assertNull(ProfileUsers.info(uid).name);

        ((View) UiTest.withText(activity, "机构用户").getParent()).performClick();
        // This user has no phone, so the company form here also asks for a new number and its
        // code.
        fillInOrder(activity, shownForm(activity),
                new int[] {R.id.company_name, R.id.company_card_no1, R.id.username, R.id.phone_new, R.id.sms_code, R.id.copyright1},
                new String[] {"示例公司", "911100001234", "王五", "13800138000", "000000", null},
                new String[] {"请输入公司名称", "请输入营业执照号码", "请输入联系人", "请输入有效手机号码", "请输入短信验证码",
                        "请阅读并同意《"});
        // The last tick is never followed by a submit, so the screen must still be open.
        assertFalse(activity.isFinishing());
    }

    /**
     * Submits before each field is filled and expects that field's message; a null value ticks a box.
     */
    private static void fillInOrder(Activity activity, View form, int[] ids, String[] values, String[] messages) throws Exception {
        // The three arrays are indexed together, so they need equal lengths; the final field is
        // set without a submit after it.
        for (int i = 0; i < ids.length; i++) {
            submitAndExpect(activity, messages[i]);
            if (values[i] == null) {
                form.findViewById(ids[i]).performClick();
            } else {
                type(form, ids[i], values[i]);
            }
        }
    }

    private static void submitAndExpect(Activity activity, final String message) throws Exception {
        // Clears earlier toasts so the wait below ends only on the toast this submit raises.
        ShadowToast.reset();
        activity.findViewById(R.id.app_bar_more).performClick();
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }, 10000);
        // When the expected message ends in 《, a toast without 《 would be cut to an empty string
        // and fail the comparison.
        String toast = ShadowToast.getTextOfLatestToast();
        // The agreement's name is matched up to its opening bracket.
        assertEquals(message, message.endsWith("《") ? toast.substring(0, toast.indexOf('《') + 1) : toast);
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * The form of the tab shown, once it is built.
     */
    private static View shownForm(final Activity activity) throws Exception {
        // A one-element array lets the anonymous Callable, which can only capture final locals,
        // hand the found view back.
        final View[] form = new View[1];
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // sub_content may not be built yet, so a null container just means keep waiting.
                ViewGroup content = activity.findViewById(R.id.sub_content);
                for (int i = 0; content != null && i < content.getChildCount(); i++) {
                    View child = content.getChildAt(i);
                    // Hidden tabs stay in the container; the visible child holding the agreement
                    // box is the current tab's form.
                    if (child.getVisibility() == View.VISIBLE && child.findViewById(R.id.copyright1) != null) {
                        form[0] = child;
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
        return form[0];
    }

    private static Intent finishedFor(Activity activity) throws Exception {
        // Waits for the finish that follows a successful submit, then reads the intent started
        // with it.
        UiTest.waitFinishing(activity);
        return shadowOf(activity).getNextStartedActivity();
    }
}
