/*
 * Checks validation on the three third-party session forms. Each form is built straight from a
 * JSON fragment with Gson, and its message is read through UiTest.messageOf. The rows expect the
 * identity check (third id with site id, or a nonzero old user id) to fail before any field rule,
 * and after that the first failing field to be reported.
 */
package com.milera.hellorf.module.session;

import com.google.gson.Gson;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.module.session.perfectpassport.PerfectPassportView;
import com.milera.hellorf.module.session.signinandbind.SigninAndBindView;
import com.milera.hellorf.module.session.signupwiththird.SignupWithThirdView;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ThirdFormsTest {

    /**
     * The identity is checked before any field, then the first failing field rule is reported.
     * Only the sign-up form applies the username and password rules.
     */
    @Test
    public void thirdPartyFormsCheckTheIdentityFirstThenTheFieldsInOrder() {
        // Fragments end in a comma so they can be concatenated; the loop strips the trailing one.
        String third = "thirdId:'qq-1',siteId:'3',";
        String phone = "phone:'13800000000',";
        String filled = phone + "username:'user_1',password:'abc123',smsCode:'123456'";
        // Each row is {form class, JSON body without braces, expected message or null}. Only the
        // sign-up form rejects a three-letter username or a password with a single character kind;
        // the bind and passport forms accept ab and 1.
        Object[][] cases = {
                {SignupWithThirdView.FormInfo.class, "thirdId:'qq-1'," + filled, "第三方信息无效，请重新登录"},
                {SignupWithThirdView.FormInfo.class, "siteId:'3'", "第三方信息无效，请重新登录"},
                {SignupWithThirdView.FormInfo.class, third + "phone:'1380000000'", "请输入有效手机号码"},
                {SignupWithThirdView.FormInfo.class, third + phone, "请输入用户名"},
                {SignupWithThirdView.FormInfo.class, third + phone + "username:'abc'", "用户名长度必须 4-16 个字符"},
                {SignupWithThirdView.FormInfo.class, third + phone + "username:'user_1'", "请输入密码"},
                {SignupWithThirdView.FormInfo.class, third + phone + "username:'user_1',password:'abcdefg'",
                        "密码中大写字母、小写字母、数字和标点符号至少包含2种"},
                {SignupWithThirdView.FormInfo.class, third + phone + "username:'user_1',password:'abc123'", "请输入短信验证码"},
                {SignupWithThirdView.FormInfo.class, third + filled, null},
                {SigninAndBindView.FormInfo.class, "thirdId:'qq-1',username:'user_1',password:'abc123'", "第三方信息无效，请重新登录"},
                {SigninAndBindView.FormInfo.class, third, "请输入用户名"},
                {SigninAndBindView.FormInfo.class, third + "username:'ab'", "请输入密码"},
                {SigninAndBindView.FormInfo.class, third + "username:'ab',password:'1'", null},
                {PerfectPassportView.FormInfo.class, "oldUserId:0," + filled, "用户信息无效，请重新登录"},
                {PerfectPassportView.FormInfo.class, "oldUserId:5", "请输入有效手机号码"},
                {PerfectPassportView.FormInfo.class, "oldUserId:5," + phone, "请输入用户名"},
                {PerfectPassportView.FormInfo.class, "oldUserId:5," + phone + "username:'ab'", "请输入密码"},
                {PerfectPassportView.FormInfo.class, "oldUserId:5," + phone + "username:'ab',password:'1'", "请输入短信验证码"},
                {PerfectPassportView.FormInfo.class, "oldUserId:5," + phone + "username:'ab',password:'1',smsCode:'1'", null},
        };
        for (Object[] c : cases) {
            // Gson's lenient reading accepts the unquoted names and single quotes. The unchecked
            // cast needs every class in the rows to implement Validator.
            Validator form = new Gson().fromJson("{" + ((String) c[1]).replaceAll(",$", "") + "}", (Class<? extends Validator>) c[0]);
            // The label combines the form class and the fragment so a failing row can be found.
            assertEquals(c[0] + " " + c[1], c[2], UiTest.messageOf(form));
        }
    }
}
