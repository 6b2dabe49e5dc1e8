/*
 * Hosts the signup screen: the activity only supplies an explicit launch intent for itself and
 * creates the SignupViewFragment that builds and drives the form.
 */
package com.milera.hellorf.module.session.signup;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

/**
 * 注册
 * @see com.milera.hellorf.module.session.signup.SignupViewFragment
 */
public class SignupActivity extends BaseActivity {

    public static Intent startIntent(Context context) {
        return new Intent(context, SignupActivity.class);
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return SignupViewFragment.newInstance();
    }

}
