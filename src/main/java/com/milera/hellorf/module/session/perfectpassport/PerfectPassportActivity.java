/*
 * Builds the launch intent that carries the old user id and supplies the preload fragment that
 * renders this screen.
 */
package com.milera.hellorf.module.session.perfectpassport;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class PerfectPassportActivity extends BaseActivity {

    public static Intent startIntent(Context context, int oldUserId) {
        Intent intent = new Intent(context, PerfectPassportActivity.class);
        // Packed with Params.create so that Params(Bundle) reads it back under the same key.
        intent.putExtras(PerfectPassportView.Params.create(oldUserId));
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return PerfectPassportViewFragment.newInstance();
    }

}
