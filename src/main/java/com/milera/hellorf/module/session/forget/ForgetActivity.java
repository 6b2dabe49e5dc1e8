/*
 * Hosts the forgot-password entry screen: startIntent builds an intent with no extras, and the
 * preload fragment is a fresh ForgetViewFragment that does the rest.
 */
package com.milera.hellorf.module.session.forget;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class ForgetActivity extends BaseActivity {

    public static Intent startIntent(Context ctx) {
        Intent intent = new Intent(ctx, ForgetActivity.class);
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return ForgetViewFragment.newInstance();
    }
}
