/*
 * Contract between the PDF asset fragment and its proxy, plus Params, which writes the asset path
 * and title into a Bundle and reads them back under the same key strings the HTML screen uses.
 */
package com.milera.hellorf.module.assetspdf;

import android.os.Bundle;

import com.milera.hellorf.app.BaseView;

public interface AssetsPdfView extends BaseView {

    class Params {
        /**
         * 字符串
         * {@link String}
         */
        public static final String EXTRA_ASSETS_FILE_PATH = "extra.AssetsFilePath";
        public static final String EXTRA_TITLE = "extra.title";

        private String mAssetsFilePath;
        private String mTitle;

        /**
         * A null bundle leaves both fields null, so both getters then return null.
         */
        public Params(Bundle bundle) {
            if (bundle != null) {
                mAssetsFilePath = bundle.getString(Params.EXTRA_ASSETS_FILE_PATH);
                mTitle = bundle.getString(Params.EXTRA_TITLE);
            }
        }

        public static Bundle create(String assetsFilePath,
                                    String title) {
            Bundle bundle = new Bundle();
            bundle.putString(Params.EXTRA_ASSETS_FILE_PATH, assetsFilePath);
            bundle.putString(Params.EXTRA_TITLE, title);
            return bundle;
        }

        public String getAssetsFilePath() {
            return mAssetsFilePath;
        }

        public String getTitle() {
            return mTitle;
        }
    }


    String getAssetsFilePath();

    /**
     * Receives the raw PDF bytes; returns false when the fragment's content view is not available.
     */
    boolean showContent(byte[] bytes);

}
