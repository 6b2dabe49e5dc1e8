/*
 * Fragment side of the PDF asset screen. The proxy from newDefaultViewProxy reads the asset bytes
 * in the background after asking this fragment for the path, which comes from the activity's
 * intent extras. showPreloadContentView builds a Content holding the app bar and a PDFView, and
 * showContent hands the bytes to it. showContent returns false until a Content exists and is
 * available.
 */
package com.milera.hellorf.module.assetspdf;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.module.AppBar;

public class AssetsPdfViewFragment extends BaseFragment
        implements AssetsPdfView {


    /**
     * The arguments bundle stays empty; the asset path and title are read from the host activity's
     * intent instead.
     */
    public static AssetsPdfViewFragment newInstance() {
        Bundle bundle = new Bundle();
        AssetsPdfViewFragment fragment = new AssetsPdfViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void showPreloadContentView(@NonNull Activity activity,
                                          @NonNull LayoutInflater inflater,
                                          @NonNull ViewGroup parent) {
        // Any earlier Content is closed quietly before being replaced, so a rebuilt view does not
        // keep the old helper.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, parent);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new AssetsPdfViewProxy(this);
    }

    @Override
    @Nullable
    public AssetsPdfViewProxy getDefaultViewProxy() {
        // The cast matches newDefaultViewProxy, which creates an AssetsPdfViewProxy.
        return (AssetsPdfViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public String getAssetsFilePath() {
        // Returns null when the fragment or its activity is unavailable, rather than reading
        // extras from that activity.
        if (!isAvailable()) {
            return null;
        }
        Activity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return null;
        }
        AssetsPdfView.Params params = new AssetsPdfView.Params(activity.getIntent().getExtras());
        return params.getAssetsFilePath();
    }

    private Content mContent;

    @Override
    public boolean showContent(byte[] bytes) {
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.showContent(bytes);
        }
        return false;
    }

    private class Content extends PreloadFragment.PreloadSubViewHelper {

        private final AssetsPdfView.Params mParams;
        private final AppBar mAppBar;
        private final PDFView mContent;

        public Content(Activity activity,
                       LayoutInflater inflater,
                       ViewGroup parent) {
            super(activity, inflater, parent, R.layout.hellorf_assets_pdf_view);
            // The title comes from the activity's intent extras, the same source getAssetsFilePath
            // reads.
            mParams = new AssetsPdfView.Params(activity.getIntent().getExtras());
            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssetsPdfViewFragment.this.callActivityBackPressed();
                }
            });
            mAppBar.setTitleText(mParams.getTitle());
            mContent = ViewUtil.findViewByID(mRootView, R.id.content);
        }

        public boolean showContent(byte[] bytes) {
            // PDFView builds the document from the in-memory bytes; true is returned whenever
            // load() returns without throwing, whatever the loading outcome.
            mContent.fromBytes(bytes)
                    .load();
            return true;
        }
    }
}
