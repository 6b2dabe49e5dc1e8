/*
 * Hosts the phone-based password reset screen. startIntent stores the phone number and SMS code in
 * the launch extras, and the fragment's Content later reads them through
 * ResetPasswordWithPhoneView.Params to build its form.
 */
package com.milera.hellorf.module.session.forget.rpwh;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class ResetPasswordWithPhoneActivity extends BaseActivity
{
    public static Intent startIntent (Context context, String phone, String smsCode) {
        Intent intent = new Intent(context, ResetPasswordWithPhoneActivity.class);
        intent.putExtras(ResetPasswordWithPhoneView.Params.create(phone, smsCode));
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment () {
        return ResetPasswordWithPhoneViewFragment.newInstance();
    }
}
