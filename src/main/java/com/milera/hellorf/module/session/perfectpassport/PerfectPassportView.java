/*
 * Defines what the passport-completion fragment and its proxy exchange. The proxy asks the view
 * for a FormInfo snapshot, validates it, and later reports the SMS sending outcome back through
 * the view. Params holds the extra key and the helper that writes the old user id into a Bundle.
 */
package com.milera.hellorf.module.session.perfectpassport;

import android.os.Bundle;
import android.text.TextUtils;

import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;

public interface PerfectPassportView extends BaseSessionView {
    class FormInfo implements Validator {
        public int oldUserId;
        public String phone;
        public String smsCode;
        public String username;
        public String password;

        /**
         * Checks run in a fixed order and stop at the first failure. With both phone and username
         * empty, only the phone message is thrown. An unset old user id (0) fails before anything
         * else is looked at.
         */
        @Override
        public void validateOrThrow() {
            if (oldUserId <= 0) {
                throw new ValidatorException(this, "用户信息无效，请重新登录");
            }
            if (! RegexUtil.isPhoneNumber(phone)) {
                throw new ValidatorException(this, "请输入有效手机号码");
            }
            if (TextUtils.isEmpty(username)) {
                throw new ValidatorException(this, "请输入用户名");
            }
            if (TextUtils.isEmpty(password)) {
                throw new ValidatorException(this, "请输入密码");
            }
            if (TextUtils.isEmpty(smsCode)) {
                throw new ValidatorException(this, "请输入短信验证码");
            }
        }
    }

    class Params {
        public static final String EXTRA_OLD_USER_ID = "extra.oldUserId";

        private int mOldUserId;

        /**
         * With null extras, or no such extra, the id stays 0, which validateOrThrow then rejects
         * as ≤ 0.
         */
        public Params(Bundle extras) {
            if (extras != null) {
                mOldUserId = extras.getInt(EXTRA_OLD_USER_ID);
            }
        }

        public int getOldUserId() {
            return mOldUserId;
        }

        public static Bundle create(int oldUserId) {
            Bundle args = new Bundle();
            args.putInt(EXTRA_OLD_USER_ID, oldUserId);
            return args;
        }
    }

    FormInfo createFormInfo();

    void notifySmsCodeSendResult(boolean success);
}
