/*
 * Declares the calls a personal-profile form view must answer for its proxy, plus FormInfo, a
 * snapshot of form input that checks itself before it is submitted.
 */
package com.milera.hellorf.module.session.perfectuser.sub;

import android.text.TextUtils;

import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;

public interface SubPerfectUserView extends BaseSessionView {
    void notifySmsCodeSendResult(boolean successOrNot);
    FormInfo createFormInfo();
    boolean directToUploadUserCardView();

    class FormInfo implements Validator {
        public String username;
        public boolean hasOldPhone;
        public String phone;
        public String smsCode;
        public boolean copyright1;

        @Override
        public void validateOrThrow() {
            if (TextUtils.isEmpty(username)) {
                throw new ValidatorException(this, "请输入真实姓名");
            }
            if (!hasOldPhone) {
                if (!RegexUtil.isPhoneNumber(phone)) {
                    throw new ValidatorException(this, "请输入有效手机号码");
                }
                if (TextUtils.isEmpty(smsCode)) {
                    throw new ValidatorException(this, "请输入短信验证码");
                }
            }
            if (!copyright1) {
                throw new ValidatorException(this, "请阅读并同意《站酷海洛编辑类图片作者协议》");
            }
        }
    }
}
