/*
 * Activity for editing a group image upload's info; startIntent builds its launch intent and
 * createPreloadFragment supplies EditGroupImageInfoViewFragment as the screen's content.
 */
package com.milera.hellorf.module.editgroupimageinfo;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class EditGroupImageInfoActivity extends BaseActivity {

    public static Intent startIntent(Context context) {
        return new Intent(context, EditGroupImageInfoActivity.class);
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return EditGroupImageInfoViewFragment.newInstance();
    }

}
