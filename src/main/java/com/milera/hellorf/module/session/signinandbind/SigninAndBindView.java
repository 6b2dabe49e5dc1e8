/*
 * Declares the bind screen's contract with its proxy: the view supplies a FormInfo on demand,
 * FormInfo checks its own fields, and Params carries the third-party id and site id between an
 * intent bundle and the form.
 */
package com.milera.hellorf.module.session.signinandbind;

import android.os.Bundle;
import android.text.TextUtils;

import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;

public interface SigninAndBindView extends BaseSessionView {

    FormInfo createFormInfo();

    /**
     * Checks run in a fixed order and throw on the first empty field, null included. With both
     * thirdId and username empty, only the third-party message is shown, asking the user to sign
     * in again.
     */
    class FormInfo implements Validator {
        public String thirdId;
        public String siteId;
        public String username;
        public String password;

        @Override
        public void validateOrThrow() {
            if (TextUtils.isEmpty(thirdId) || TextUtils.isEmpty(siteId)) {
                throw new ValidatorException(this, "第三方信息无效，请重新登录");
            }
            if (TextUtils.isEmpty(username)) {
                throw new ValidatorException(this, "请输入用户名");
            }
            if (TextUtils.isEmpty(password)) {
                throw new ValidatorException(this, "请输入密码");
            }
        }
    }

    class Params {
        public static final String EXTRA_THIRD_ID = "extra.thirdId";
        public static final String EXTRA_SITE_ID = "extra.siteId";

        public static Bundle create(String thirdId, String siteId) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_THIRD_ID, thirdId);
            bundle.putString(EXTRA_SITE_ID, siteId);
            return bundle;
        }

        private String mThirdId;
        private String mSiteId;

        /**
         * A null bundle, or a bundle missing either key, leaves that id null, and
         * FormInfo.validateOrThrow later rejects it.
         */
        public Params(Bundle bundle) {
            if (bundle != null) {
                mThirdId = bundle.getString(EXTRA_THIRD_ID);
                mSiteId = bundle.getString(EXTRA_SITE_ID);
            }
        }

        public String getThirdId() {
            return mThirdId;
        }

        public String getSiteId() {
            return mSiteId;
        }
    }
}
