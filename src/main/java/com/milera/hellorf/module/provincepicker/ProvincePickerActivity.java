/*
 * Screen that hosts the province picker. Start it with startIntent and read the chosen province
 * from the result extras keyed in ProvincePicker.
 */
package com.milera.hellorf.module.provincepicker;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class ProvincePickerActivity extends BaseActivity {

    public static Intent startIntent(Context context){
        return new Intent(context, ProvincePickerActivity.class);
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return ProvincePickerViewFragment.newInstance();
    }

}
