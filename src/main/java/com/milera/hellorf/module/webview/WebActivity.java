/*
 * Builds intents that carry page parameters to a screen hosting WebViewFragment, which reads them
 * back from the activity's intent extras.
 */
package com.milera.hellorf.module.webview;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

import java.util.Map;

public class WebActivity extends BaseActivity {

    /**
     * Defaults useWebTitle to true, so the loaded page's own title replaces the given one once the
     * page reports it.
     */
    public static Intent startIntent(final Context context, final String url, final String title, final Map<String, String> additionalHttpHeaders) {
        return startIntent(context, url, title, true, additionalHttpHeaders);
    }

    public static Intent startIntent(final Context context, final String url, final String title, final boolean useWebTitle, final Map<String, String> additionalHttpHeaders) {
        Intent result = new Intent(context, WebActivity.class);
        result.putExtras(WebView.Params.create(url, title, useWebTitle, additionalHttpHeaders));
        return result;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return WebViewFragment.newInstance();
    }
}
