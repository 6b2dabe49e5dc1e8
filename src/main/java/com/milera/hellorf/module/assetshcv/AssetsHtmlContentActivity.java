/*
 * Screen that shows an HTML asset: startIntent stores the asset path and title as intent extras
 * through Params.create, and the hosted fragment later reads them back from the activity's intent.
 */
package com.milera.hellorf.module.assetshcv;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class AssetsHtmlContentActivity extends BaseActivity {

    public static Intent startIntent(Context context,
                                     String assetsFilePath,
                                     String title) {
        Intent intent = new Intent(context, AssetsHtmlContentActivity.class);
        intent.putExtras(AssetsHtmlContentView.Params.create(assetsFilePath, title));
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return AssetsHtmlContentViewFragment.newInstance();
    }
}
