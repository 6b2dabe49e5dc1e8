/*
 * Entry point for the image confirm screen: it builds the screen's explicit intent and supplies
 * UploadImageConfirmViewFragment as the preloaded content.
 */
package com.milera.hellorf.module.uploadimageconfirm;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class UploadImageConfirmActivity extends BaseActivity {
    public static Intent startIntent(Context context) {
        return new Intent(context, UploadImageConfirmActivity.class);
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return UploadImageConfirmViewFragment.newInstance();
    }
}
