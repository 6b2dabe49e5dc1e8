/*
 * Hosts the card-upload screen: an activity whose preload fragment is a new
 * UploadUserCardViewFragment, launched by an intent flagged clear-top so activities above an
 * existing instance are finished.
 */
package com.milera.hellorf.module.session.uploadusercard;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class UploadUserCardActivity extends BaseActivity {

    public static Intent startIntent(Context context) {
        Intent intent = new Intent(context, UploadUserCardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return UploadUserCardViewFragment.newInstance();
    }
}
