/*
 * Checks the session module's validation rules and redirect routing under Robolectric. Forms and
 * parsed server results are each treated as a Validator and passed to UiTest.messageOf, and each
 * row pairs an input with the exact message expected, or null when every rule passes. Within a
 * test, each row fixes the previous row's failure, which pins down the order in which the rules
 * are checked. The redirect test reuses one sign-in screen and swaps the SessionManager session
 * between deliveries.
 */
package com.milera.hellorf.module.session;

import com.google.gson.Gson;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.SessionManagerTest;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.data.api.entity.passport.LoginResult;
import com.milera.hellorf.data.api.entity.passport.LoginResultHelper;
import com.milera.hellorf.data.api.entity.passport.RegisterResult;
import com.milera.hellorf.data.api.entity.passport.RegisterResultHelper;
import com.milera.hellorf.data.api.entity.passport.SimpleResult;
import com.milera.hellorf.data.api.entity.passport.ThirdLoginResult;
import com.milera.hellorf.data.api.entity.passport.ThirdLoginResultHelper;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.module.session.forget.ForgetView;
import com.milera.hellorf.module.session.forget.phone.ForgetWithPhoneView;
import com.milera.hellorf.module.session.forget.rpwe.ResetPasswordWithEmailView;
import com.milera.hellorf.module.session.forget.rpwh.ResetPasswordWithPhoneView;
import com.milera.hellorf.module.session.perfectuser.PerfectUserActivity;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.module.session.signup.SignupView;
import com.milera.hellorf.module.session.waituserpass.WaitUserPassActivity;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    /**
     * Eleven digits; the first sign-up row drops one digit to trip the phone rule.
     */
    private static final String PHONE = "13800000000";
    private static final String USERNAME = "user_1";
    /**
     * Seven characters mixing lowercase letters and an ASCII comma, so it passes both the 6-20
     * length rule and the two-kinds rule; the row with a full-width comma expects that comma not
     * to count as punctuation.
     */
    private static final String PASSWORD = "abc,def";

    /**
     * Each row is {form or result, expected message}. The first element must implement Validator
     * or the cast throws, and its String.valueOf labels a failing assertion.
     */
    private static void assertMessages(Object[][] cases) {
        for (Object[] c : cases) {
            assertEquals(String.valueOf(c[0]), c[1], UiTest.messageOf((Validator) c[0]));
        }
    }

    /**
     * Swaps single quotes for double quotes so JSON can be written inline without escapes, which
     * means no test value may contain an apostrophe.
     */
    private static <T> T json(String json, Class<T> type) {
        return new Gson().fromJson(json.replace('\'', '"'), type);
    }

    private static SignupView.FormInfo signup(String phone, String username, String password, String smsCode, boolean license) {
        SignupView.FormInfo form = new SignupView.FormInfo();
        form.phone = phone;
        form.username = username;
        form.password = password;
        form.smsCode = smsCode;
        form.license = license;
        return form;
    }

    private static ResetPasswordWithPhoneView.Form reset(String phone, String smsCode, String password, String repeat) {
        ResetPasswordWithPhoneView.Form form = new ResetPasswordWithPhoneView.Form();
        form.phone = phone;
        form.smsCode = smsCode;
        form.password = password;
        form.passwordRepeat = repeat;
        return form;
    }

    /**
     * The rows show that phone, username, password, SMS code and license are checked in that
     * order. The two Chinese usernames fit a count of two per Chinese character: nine characters
     * give 18, over the 16 limit, while two give 4 and pass. Ab1 fails on length even though it
     * has three character kinds.
     */
    @Test
    public void signupFormReportsTheFirstFailingRuleInFieldOrder() {
        assertMessages(new Object[][]{
                {signup("1380000000", "", "", "", false), "请输入有效手机号码"},
                {signup(PHONE, "", "", "", false), "请输入用户名"},
                {signup(PHONE, "abc", "", "", false), "用户名长度必须 4-16 个字符"},
                {signup(PHONE, "张三李四王五赵六钱", "", "", false), "用户名长度必须 4-16 个字符"},
                {signup(PHONE, "ab cd", "", "", false), "用户名只能包含字母、中文、数字、下划线"},
                {signup(PHONE, "张三", "", "", false), "请输入密码"},
                {signup(PHONE, USERNAME, "Ab1", "", false), "密码长度必须 6-20 个字符"},
                {signup(PHONE, USERNAME, "abcdefg", "", false), "密码中大写字母、小写字母、数字和标点符号至少包含2种"},
                {signup(PHONE, USERNAME, "abcdef，", "", false), "密码中大写字母、小写字母、数字和标点符号至少包含2种"},
                {signup(PHONE, USERNAME, PASSWORD, "", false), "请输入短信验证码"},
                {signup(PHONE, USERNAME, PASSWORD, "123456", false), "请阅读并接受条款"},
                {signup(PHONE, USERNAME, PASSWORD, "123456", true), null},
        });
    }

    /**
     * A signinId of abc is neither a phone number nor an address, and the email has no @. The
     * reset rows expect no length or strength rule on the new password, only that both entries
     * match.
     */
    @Test
    public void passwordResetFormsReportTheirMessages() {
        ForgetView.Form forget = new ForgetView.Form();
        forget.signinId = "abc";
        ForgetWithPhoneView.Form withPhone = new ForgetWithPhoneView.Form();
        withPhone.smsCode = "123456";
        ForgetWithPhoneView.Form withoutCode = new ForgetWithPhoneView.Form();
        withoutCode.phone = PHONE;
        ResetPasswordWithEmailView.Form email = new ResetPasswordWithEmailView.Form();
        email.email = "mail.example.com";
        assertMessages(new Object[][]{
                {forget, "请输入有效的手机号或电子邮箱"},
                {withPhone, "请输入有效的手机号"},
                {withoutCode, "请输入短信验证码"},
                {reset("", "123456", "a", "a"), "请输入有效的手机号"},
                {reset(PHONE, "", "a", "a"), "请输入短信验证码"},
                {reset(PHONE, "123456", "", ""), "请输入新密码"},
                {reset(PHONE, "123456", "a", "b"), "确认密码不一致"},
                {reset(PHONE, "123456", "a", "a"), null},
                {email, "请输入有效的电子邮箱"},
        });
    }

    @Test
    public void resultsThrowTheServerMessageOrTheirOwn() {
        // Built by hand because parsing through the raw ApiResponse class would leave data as a
        // Gson map rather than a SimpleResult. Here the outer result succeeds and the inner one
        // carries the refusal.
        ApiResponse<SimpleResult> refusedData = new ApiResponse<>();
        refusedData.result = true;
        refusedData.data = json("{'result':false,'message':'数据无效'}", SimpleResult.class);
        // A failed result surfaces the server message even when data is present. A success without
        // data, or a registration with uid 0, yields the result's own failure message, while a
        // third-party success with uid 0 expects none.
        assertMessages(new Object[][]{
                {json("{'result':false,'message':'用户不存在'}", ApiResponse.class), "用户不存在"},
                {refusedData, "数据无效"},
                {json("{'result':true,'data':{'uid':5}}", ApiResponse.class), null},
                {LoginResult.create(json("{'result':false,'message':'密码错误','data':{'uid':5}}", LoginResultHelper.class)), "密码错误"},
                {LoginResult.create(json("{'result':true}", LoginResultHelper.class)), "登录失败"},
                {LoginResult.create(json("{'result':true,'data':{'uid':5}}", LoginResultHelper.class)), null},
                {json("{'result':false,'message':'用户名已存在'}", RegisterResultHelper.class), "用户名已存在"},
                {RegisterResult.create(json("{'result':true,'data':{'uid':0}}", RegisterResultHelper.class)), "注册失败"},
                {RegisterResult.create(json("{'result':true,'data':{'uid':9}}", RegisterResultHelper.class)), null},
                {ThirdLoginResult.create(json("{'result':false,'message':'第三方信息无效'}", ThirdLoginResultHelper.class)), "第三方信息无效"},
                {ThirdLoginResult.create(json("{'result':true,'data':{'uid':0,'third':'0'}}", ThirdLoginResultHelper.class)), null},
        });
    }

    /**
     * One sign-in controller serves every row. Each row sets the session, delivers the redirect
     * intent and expects the routed screen; only the second and third arguments of
     * SessionManagerTest.user vary between the signed-in rows.
     */
    @Test
    public void redirectRoutesByTheSessionInOrder() throws Exception {
        ActivityController<SigninActivity> signin = SessionJobsTest.signin();
        Object[][] cases = {
                {null, SigninActivity.class},
                {SessionManagerTest.user(5, false, 1), PerfectUserActivity.class},
                {SessionManagerTest.user(5, true, 0), WaitUserPassActivity.class},
                {SessionManagerTest.user(5, true, 1), MainActivity.class},
        };
        for (Object[] c : cases) {
            SessionManager.getInstance().setSession((User) c[0]);
            SessionJobsTest.deliver(signin, SigninActivity.startIntentWithRedirect(RuntimeEnvironment.getApplication()));
            // getNextStartedActivity consumes the recorded intent, so each iteration reads the one
            // its own delivery started.
            assertEquals(((Class<?>) c[1]).getName(), shadowOf(signin.get()).getNextStartedActivity().getComponent().getClassName());
        }
        // Once the redirects have routed away from it, the sign-in screen is expected to be
        // finishing.
        assertTrue(signin.get().isFinishing());
    }
}
