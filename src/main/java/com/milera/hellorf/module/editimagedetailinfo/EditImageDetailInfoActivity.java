/*
 * Screen host for editing per-image details: startIntent builds an explicit intent that opens it,
 * and createPreloadFragment supplies the fragment that draws its content.
 */
package com.milera.hellorf.module.editimagedetailinfo;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class EditImageDetailInfoActivity extends BaseActivity {

    public static Intent startIntent(Context context) {
        return new Intent(context, EditImageDetailInfoActivity.class);
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return EditImageDetailInfoViewFragment.newInstance();
    }

}
