/*
 * Hosts the email-based password reset screen. startIntent packs the address into the launch
 * extras, and the preload fragment created here reads it back through
 * ResetPasswordWithEmailView.Params.
 */
package com.milera.hellorf.module.session.forget.rpwe;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class ResetPasswordWithEmailActivity extends BaseActivity
{
    public static Intent startIntent (Context context, String email) {
        Intent intent = new Intent(context, ResetPasswordWithEmailActivity.class);
        intent.putExtras(ResetPasswordWithEmailView.Params.create(email));
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment () {
        return ResetPasswordWithEmailViewFragment.newInstance();
    }
}
