/*
 * Exercises the SMS-code send button of two helpers. PhoneSmsValidatorViewHelper is bound to an
 * inflated layout, and PhoneSmsValidatorViewHelper2 is handed its views directly. Both run through
 * checkSendButton, which types phones, clicks, and advances the main looper clock with idle to
 * check the button's label and enabled state. Each helper's send hook records the phone in mSent.
 * A second test checks that the modify action for an existing phone only shows a toast pointing
 * the user to the website.
 */
package com.milera.hellorf.lang;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milera.hellorf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneSmsValidatorTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Phones the helpers asked to send to, in order; cleared at the start of each checkSendButton.
     */
    private final List<String> mSent = new ArrayList<>();

    @Test
    public void sendButtonFollowsThePhoneAndCountsDownOnceSent() {
        View form = LayoutInflater.from(mContext).inflate(R.layout.hellorf_session_phone_sms_validator, null);
        PhoneSmsValidatorViewHelper helper = new PhoneSmsValidatorViewHelper(form, "", false) {
            @Override
            protected boolean onSendSmsCodeForPhone(String phone) {
                // List.add returns true here, so every send reports as started and the countdown
                // begins.
                return mSent.add(phone);
            }
        };
        EditText phone2 = new EditText(mContext);
        TextView send2 = new TextView(mContext);
        PhoneSmsValidatorViewHelper2 helper2 = new PhoneSmsValidatorViewHelper2(phone2, new EditText(mContext), send2, "") {
            @Override
            protected boolean onSendSmsCodeForPhone(String phone) {
                return mSent.add(phone);
            }
        };
        checkSendButton(helper.getPhoneNew(), (TextView) form.findViewById(R.id.sms_code_action_send), helper, null);
        checkSendButton(phone2, send2, null, helper2);
    }

    @Test
    public void anOldPhoneIsChangedOnlyOnTheWebsite() {
        View form = LayoutInflater.from(mContext).inflate(R.layout.hellorf_session_phone_sms_validator, null);
        new PhoneSmsValidatorViewHelper(form, "13800138000", true) {
            @Override
            protected boolean onSendSmsCodeForPhone(String phone) {
                return mSent.add(phone);
            }
        };
        // With an old phone shown, its modify action only toasts; idle(0) lets the toast be
        // posted.
        form.findViewById(R.id.phone_sms_validator_sub_old_action_modify).performClick();
        idle(0);
        assertEquals("请登录网页修改手机号", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The same rules for both helpers; helper or helper2 is the one the views belong to.
     */
    private void checkSendButton(EditText phone, TextView send, PhoneSmsValidatorViewHelper helper, PhoneSmsValidatorViewHelper2 helper2) {
        mSent.clear();
        assertButton(send, false, "发送验证码");
        // Ten digits keep the button disabled. Clicking it anyway still shows a toast asking for a
        // correct number and sends nothing.
        phone.setText("1380013800");
        assertButton(send, false, "发送验证码");
        ShadowToast.reset();
        send.performClick();
        idle(0);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("13800138000");
        assertButton(send, true, "发送验证码");

        // A send disables the button and counts down once a second: 60秒, then 59秒 after 1000 ms.
        // After 60000 ms in all, the button is back on.
        send.performClick();
        idle(0);
        assertButton(send, false, "60秒");
        idle(1000);
        assertButton(send, false, "59秒");
        idle(59000);
        assertButton(send, true, "发送验证码");

        // Changing the phone during a countdown ends it at once. Five seconds in, the new number
        // re-enables the button, and two more seconds bring no countdown back.
        send.performClick();
        idle(5000);
        phone.setText("13900139000");
        assertButton(send, true, "发送验证码");
        idle(2000);
        assertButton(send, true, "发送验证码");

        // A failed send reported through notifySmsCodeSendResult(false) also stops the countdown.
        send.performClick();
        idle(1000);
        if (helper != null) {
            helper.notifySmsCodeSendResult(false);
        } else {
            helper2.notifySmsCodeSendResult(false);
        }
        assertButton(send, true, "发送验证码");
        // Three sends reached the hook; the ten-digit number never did.
        assertEquals(Arrays.asList("13800138000", "13800138000", "13900139000"), mSent);
    }

    /**
     * The enabled check uses the expected label as its message, so a failure shows which step it
     * was.
     */
    private static void assertButton(TextView send, boolean enabled, String text) {
        assertEquals(text, send.getText().toString());
        assertEquals(text, enabled, send.isEnabled());
    }

    /**
     * idleFor moves the main looper's clock forward and runs what falls due; idle(0) runs only
     * what is due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
