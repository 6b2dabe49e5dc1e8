/*
 * Opens the cover picker screen: startIntent builds an explicit intent for this activity, and
 * createPreloadFragment supplies the fragment holding its content.
 */
package com.milera.hellorf.module.uploadimagecoverpicker;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class UploadImageCoverPickerActivity extends BaseActivity {

    public static Intent startIntent(Context context) {
        return new Intent(context, UploadImageCoverPickerActivity.class);
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return UploadImageCoverPickerViewFragment.newInstance();
    }
}
