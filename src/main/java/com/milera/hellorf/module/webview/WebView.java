/*
 * Defines the web page screen's view contract and the Params type that carries its settings
 * through an Intent bundle. create writes the title, title mode, URL and optional headers under
 * the EXTRA_ keys, and the constructor reads the same keys back, so the two must change together.
 */
package com.milera.hellorf.module.webview;

import android.os.Bundle;

import com.milera.hellorf.app.BaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface WebView extends BaseView {

    class Params {
        private final String mTitle;
        private final boolean mUseWebTitle;
        private final String mUrl;
        private final Map<String, String> mAdditionalHttpHeaders;

        public static final String EXTRA_TITLE = "extra.Title";
        public static final String EXTRA_USE_WEB_TITLE = "extra.UseWebTitle";
        public static final String EXTRA_URL = "extra.Url";
        public static final String EXTRA_HEADERS = "extra.Headers";

        public static Bundle create(final String url, final String title, final boolean useWebTitle, final Map<String, String> headers) {
            final Bundle bundle = new Bundle();
            bundle.putString(EXTRA_TITLE, title);
            bundle.putBoolean(EXTRA_USE_WEB_TITLE, useWebTitle);
            bundle.putString(EXTRA_URL, url);
            // Headers are written only when present and non-empty, so an empty map reads back as
            // null rather than as an empty map.
            if (headers != null && !headers.isEmpty()) {
                // headers are stored flattened as key, value, key, value, ...
                ArrayList<String> headerArray = new ArrayList<>();
                // Example: a map with Accept=text/html and X-Id=7 becomes [Accept, text/html,
                // X-Id, 7], in the map's iteration order.
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    headerArray.add(entry.getKey());
                    headerArray.add(entry.getValue());
                }
                bundle.putStringArrayList(EXTRA_HEADERS, headerArray);
            }
            return bundle;
        }

        /**
         * A null bundle yields a null title, URL and headers, with useWebTitle false. A missing
         * use-web-title key also reads as false.
         */
        public Params(final Bundle bundle) {
            if (bundle != null) {
                mTitle = bundle.getString(EXTRA_TITLE);
                mUseWebTitle = bundle.getBoolean(EXTRA_USE_WEB_TITLE, false);
                mUrl = bundle.getString(EXTRA_URL);
                ArrayList<String> headerArray = bundle.getStringArrayList(EXTRA_HEADERS);
                Map<String, String> headers = null;
                if (headerArray != null) {
                    headers = new HashMap<>();
                    final int COUNT = headerArray.size();
                    // Steps two at a time, pairing the key at i with the value at i+1. This relies
                    // on the even-length list that create writes; for example, size 4 gives
                    // entries from indexes 0,1 and 2,3. Duplicate keys keep the later value.
                    for (int i = 0; i < COUNT; i += 2) {
                        headers.put(headerArray.get(i), headerArray.get(i + 1));
                    }
                }
                mAdditionalHttpHeaders = headers;
            } else {
                mTitle = null;
                mUseWebTitle = false;
                mUrl = null;
                mAdditionalHttpHeaders = null;
            }
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean isUseWebTitle() {
            return mUseWebTitle;
        }

        public String getUrl() {
            return mUrl;
        }

        public Map<String, String> getAdditionalHttpHeaders() {
            return mAdditionalHttpHeaders;
        }
    }


}
