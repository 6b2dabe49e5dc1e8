/*
 * View contract for the company form, plus a form snapshot that validates itself.
 */
package com.milera.hellorf.module.session.perfectuser.sub;

import android.text.TextUtils;

import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;

public interface SubPerfectCompanyView extends BaseSessionView {
    
    void notifySmsCodeSendResult(boolean success);
    FormInfo createFormInfo();
    
    /**
     * Checks run in a fixed order, and the first failure throws a ValidatorException with a user
     * message. For example, an empty company name and an unchecked agreement report only the
     * company name.
     */
    class FormInfo implements Validator {
        public String companyName;
        public String phone;
        public String cardNo1;
        public String username;
        public String smsCode;
        public boolean hasOldPhone;
        public boolean copyright1;
        
        @Override
        public void validateOrThrow() {
            if(TextUtils.isEmpty(companyName)){
                throw new ValidatorException(this, "请输入公司名称");
            }
            if(TextUtils.isEmpty(cardNo1)){
                throw new ValidatorException(this, "请输入营业执照号码");
            }
            if(TextUtils.isEmpty(username)){
                throw new ValidatorException(this, "请输入联系人");
            }
            // Phone and SMS code are checked only when there is no stored phone. Otherwise
            // createFormInfo leaves both null and they are not read.
            if(!hasOldPhone){
                if(!RegexUtil.isPhoneNumber(phone)){
                    throw new ValidatorException(this, "请输入有效手机号码");
                }
                if(TextUtils.isEmpty(smsCode)){
                    throw new ValidatorException(this, "请输入短信验证码");
                }
            }
            if(!copyright1){
                throw new ValidatorException(this, "请阅读并同意《示例图库编辑类图片作者协议》");
            }
        }
    }
}
