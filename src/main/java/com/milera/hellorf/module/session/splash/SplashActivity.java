/*
 * Hosts the splash screen: an activity whose preload fragment is a new SplashViewFragment, with a
 * factory for its launch intent.
 */
package com.milera.hellorf.module.session.splash;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class SplashActivity extends BaseActivity {

    public static Intent startIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // Clear-top finishes any activities above an existing SplashActivity in the task instead
        // of stacking another on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return SplashViewFragment.newInstance();
    }
}
