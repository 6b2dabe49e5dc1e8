/*
 * Hosts the phone branch of password recovery; startIntent stores the phone number under
 * Params.EXTRA_PHONE in the intent extras, where the fragment's Content reads it back through
 * Params.
 */
package com.milera.hellorf.module.session.forget.phone;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class ForgetWithPhoneActivity extends BaseActivity {

    public static Intent startIntent(Context ctx, String phone) {
        final Intent intent = new Intent(ctx, ForgetWithPhoneActivity.class);
        intent.putExtras(ForgetWithPhoneView.Params.create(phone));
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return ForgetWithPhoneViewFragment.newInstance();
    }
}
