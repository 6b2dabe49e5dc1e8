/*
 * Hosts the upload image list screen: startIntent builds its launch intent, and
 * createPreloadFragment supplies an UploadImageListViewFragment as content.
 */
package com.milera.hellorf.module.uploadimagelist;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class UploadImageListActivity extends BaseActivity {

    public static Intent startIntent(Context context) {
        Intent intent = new Intent(context, UploadImageListActivity.class);
        // With CLEAR_TOP, launching while an instance already sits in the task removes the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return UploadImageListViewFragment.newInstance();
    }
}
