/*
 * Hosts WaitUserPassViewFragment as the preload fragment. startIntent sets
 * FLAG_ACTIVITY_CLEAR_TOP, so if an instance already exists in the task, the activities above it
 * are closed.
 */
package com.milera.hellorf.module.session.waituserpass;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class WaitUserPassActivity extends BaseActivity {
    public static Intent startIntent(Context context) {
        Intent i = new Intent(context, WaitUserPassActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return WaitUserPassViewFragment.newInstance();
    }

}
