/*
 * Hosts SimplePickerViewFragment. startIntent packs the parent category, type code and default
 * title as extras, which the fragment reads in onCreate.
 */
package com.milera.hellorf.module.simplepicker;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;
import com.milera.hellorf.data.api.entity.SimpleCategory;

public class SimplePickerActivity extends BaseActivity {
    /**
     * A null parent marks the top level, where the fragment loads data by type; the fragment
     * reuses this method to open every deeper level.
     */
    public static Intent startIntent(Context context, @Nullable SimpleCategory parent, int type, String text) {
        Intent i = new Intent(context, SimplePickerActivity.class);
        i.putExtra(SimplePicker.EXTRA_PARENT, parent);
        i.putExtra(SimplePicker.EXTRA_TYPE, type);
        i.putExtra(SimplePicker.EXTRA_TEXT, text);
        return i;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return SimplePickerViewFragment.newInstance();
    }
}
