/*
 * Loads a PDF asset for its view: the background step reads the whole file into a byte array, and
 * onPrepared later passes those bytes to the view's PDF display.
 */
package com.milera.hellorf.module.assetspdf;

import com.okandroid.boot.util.AssetUtil;
import com.milera.hellorf.app.BaseViewProxy;

public class AssetsPdfViewProxy extends BaseViewProxy<AssetsPdfView> {

    public AssetsPdfViewProxy(AssetsPdfView view) {
        super(view);
    }

    private byte[] mContent;

    @Override
    protected void onPreDataLoadBackground() {
        try {
            AssetsPdfView view = getView();
            if (view == null) {
                return;
            }
            String assetsFilePath = view.getAssetsFilePath();
            mContent = AssetUtil.readAll(assetsFilePath, this, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        if (!isPrepared()) {
            return;
        }
        AssetsPdfView view = getView();
        if (view == null) {
            return;
        }
        view.showContent(mContent);
    }
}
