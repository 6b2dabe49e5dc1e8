/*
 * Loads an HTML asset for its view: the background step reads the file as a string and parses it
 * with Html.fromHtml into mContent, and onPrepared later passes that text to the view.
 */
package com.milera.hellorf.module.assetshcv;

import android.text.Html;

import com.okandroid.boot.util.AssetUtil;
import com.milera.hellorf.app.BaseViewProxy;

public class AssetsHtmlContentViewProxy extends BaseViewProxy<AssetsHtmlContentView> {

    public AssetsHtmlContentViewProxy(AssetsHtmlContentView view) {
        super(view);
    }

    private CharSequence mContent;

    @Override
    protected void onPreDataLoadBackground() {
        try {
            AssetsHtmlContentView view = getView();
            if (view == null) {
                return;
            }
            String assetsFilePath = view.getAssetsFilePath();
            String source = AssetUtil.readAllAsString(assetsFilePath, this, null);
            mContent = Html.fromHtml(source);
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
        AssetsHtmlContentView view = getView();
        if (view == null) {
            return;
        }
        view.showContent(mContent);
    }
}
