/*
 * Declares the contract between the email reset fragment and its proxy: Params carries the address
 * through a Bundle, and Form holds the address that the proxy validates before acting on it.
 */
package com.milera.hellorf.module.session.forget.rpwe;

import android.os.Bundle;

import com.okandroid.boot.util.RegexUtil;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionView;

public interface ResetPasswordWithEmailView extends BaseSessionView
{
    class Params
    {
        public static final String EXTRA_EMAIL = "extra.email";
        private String mEmail;

        public static Bundle create (String email) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_EMAIL, email);
            return bundle;
        }

        /**
         * A null bundle leaves mEmail null, so getEmail then returns null.
         */
        public Params (Bundle bundle) {
            if (bundle != null) {
                mEmail = bundle.getString(EXTRA_EMAIL);
            }
        }

        public String getEmail () {
            return mEmail;
        }
    }

    Form createForm ();

    class Form implements Validator
    {
        public String email;

        @Override
        public void validateOrThrow () {
            // Any address that RegexUtil rejects throws here, and the proxy shows the exception's
            // message as a toast.
            if (!RegexUtil.isEmail(email)) {
                throw new ValidatorException(this, "请输入有效的电子邮箱");
            }
        }
    }
}
