/*
 * Holds the contract between the third-party signup fragment and its proxy. Params carries the
 * third-party and site ids through intent extras. FormInfo gathers the typed fields plus those ids
 * and checks them in a fixed order before the proxy submits. The proxy calls createFormInfo on
 * submit and notifySmsCodeSendResult when an SMS request finishes.
 */
package com.milera.hellorf.module.session.signupwiththird;

import android.os.Bundle;
import android.text.TextUtils;

import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;
import com.milera.hellorf.util.PassportRegexUtil;

public interface SignupWithThirdView extends BaseSessionView {

    public static class Params {

        public static final String EXTRA_THIRD_ID = "extra.thirdId";
        public static final String EXTRA_SITE_ID = "extra.siteId";

        private String mThirdId;
        private String mSiteId;

        /**
         * With null extras both ids stay null, so FormInfo validation later stops at its first
         * check with the invalid third-party message.
         */
        public Params(Bundle extras) {
            if (extras == null) {
                return;
            }
            mThirdId = extras.getString(EXTRA_THIRD_ID);
            mSiteId = extras.getString(EXTRA_SITE_ID);
        }

        /**
         * Builds the extras that the Params(Bundle) constructor reads back, using the same two
         * keys.
         */
        public static Bundle create(String thirdId, String siteId) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_THIRD_ID, thirdId);
            bundle.putString(EXTRA_SITE_ID, siteId);
            return bundle;
        }

        public String getThirdId() {
            return mThirdId;
        }

        public String getSiteId() {
            return mSiteId;
        }

    }

    public static class FormInfo implements Validator {

        public String phone;
        public String username;
        public String password;
        public String smsCode;
        public String thirdId;
        public String siteId;

        /**
         * Checks run in order and the first failure throws with its own message, so only one
         * problem is reported at a time. For example, a valid phone with an empty username throws
         * the username-required message, and the password is never looked at.
         */
        @Override
        public void validateOrThrow() throws ValidatorException {
            if (TextUtils.isEmpty(thirdId) || TextUtils.isEmpty(siteId)) {
                throw new ValidatorException(this, "第三方信息无效，请重新登录");
            }
            if (!RegexUtil.isPhoneNumber(phone)) {
                throw new ValidatorException(this, "请输入有效手机号码");
            }
            if (TextUtils.isEmpty(username)) {
                throw new ValidatorException(this, "请输入用户名");
            }
            // A one-element array works as an out parameter: the PassportRegexUtil check fills
            // slot 0 with the message that is then thrown.
            String[] usernameError = new String[1];
            if (!PassportRegexUtil.isValidUsername(username, usernameError)) {
                throw new ValidatorException(this, usernameError[0]);
            }
            if (TextUtils.isEmpty(password)) {
                throw new ValidatorException(this, "请输入密码");
            }
            String[] passwordError = new String[1];
            if (!PassportRegexUtil.isValidPassword(password, passwordError)) {
                throw new ValidatorException(this, passwordError[0]);
            }
            if (TextUtils.isEmpty(smsCode)) {
                throw new ValidatorException(this, "请输入短信验证码");
            }
        }

    }

    void notifySmsCodeSendResult(boolean success);

    /**
     * The fragment returns null when its content is not available; submitForm treats null as "do
     * nothing".
     */
    FormInfo createFormInfo();

}
