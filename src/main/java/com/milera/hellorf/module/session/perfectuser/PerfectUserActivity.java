/*
 * Hosts one PerfectUserViewFragment, which shows two tabbed sub-forms, and builds the Intent that
 * opens this screen.
 */
package com.milera.hellorf.module.session.perfectuser;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class PerfectUserActivity extends BaseActivity {
    
    public static Intent startIntent(Context context){
        Intent intent = new Intent(context, PerfectUserActivity.class);
        // If this activity is already in the task, CLEAR_TOP closes the activities above it
        // instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    @Override
    protected PreloadFragment createPreloadFragment() {
        return PerfectUserViewFragment.newInstance();
    }
    
}
