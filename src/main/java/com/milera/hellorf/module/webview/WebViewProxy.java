/*
 * Background proxy for the web screen; its pre-load step does nothing, and the page loads in the
 * fragment.
 */
package com.milera.hellorf.module.webview;

import com.milera.hellorf.app.BaseViewProxy;

public class WebViewProxy extends BaseViewProxy<WebView> {
    public WebViewProxy(WebView view) {
        super(view);
    }

    @Override
    protected void onPreDataLoadBackground() {
    }
}
