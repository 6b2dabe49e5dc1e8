/*
 * Screen host for sending feedback: startIntent builds the explicit intent that opens it, and
 * createPreloadFragment supplies the fragment that draws its content.
 */
package com.milera.hellorf.module.feedback;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class FeedbackActivity extends BaseActivity {

    public static Intent startIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return FeedbackViewFragment.newInstance();
    }

}
