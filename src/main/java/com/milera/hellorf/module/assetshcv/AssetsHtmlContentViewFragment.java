/*
 * Fragment side of the HTML asset screen. The proxy from newDefaultViewProxy loads the asset in
 * the background by asking this fragment for the path, which comes from the activity's intent
 * extras. showPreloadContentView builds a Content holding the app bar and text view, and
 * showContent forwards the parsed HTML to it. mContent is the shared state: showContent returns
 * false until a Content exists and is available.
 */
package com.milera.hellorf.module.assetshcv;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.module.AppBar;

public class AssetsHtmlContentViewFragment extends BaseFragment
        implements AssetsHtmlContentView {


    /**
     * The arguments bundle stays empty; the asset path and title are read from the host activity's
     * intent instead.
     */
    public static AssetsHtmlContentViewFragment newInstance() {
        Bundle bundle = new Bundle();
        AssetsHtmlContentViewFragment fragment = new AssetsHtmlContentViewFragment();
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
        return new AssetsHtmlContentViewProxy(this);
    }

    @Override
    @Nullable
    public AssetsHtmlContentViewProxy getDefaultViewProxy() {
        // The cast matches newDefaultViewProxy, which creates an AssetsHtmlContentViewProxy.
        return (AssetsHtmlContentViewProxy) super.getDefaultViewProxy();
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
        AssetsHtmlContentView.Params params =
                new AssetsHtmlContentView.Params(activity.getIntent().getExtras());
        return params.getAssetsFilePath();
    }

    private Content mContent;

    @Override
    public boolean showContent(CharSequence html) {
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.showContent(html);
        }
        return false;
    }

    private class Content extends PreloadFragment.PreloadSubViewHelper {

        private final AssetsHtmlContentView.Params mParams;
        private final AppBar mAppBar;
        private final TextView mContent;

        public Content(Activity activity,
                       LayoutInflater inflater,
                       ViewGroup parent) {
            super(activity, inflater, parent, R.layout.hellorf_assets_html_content_view);
            mParams = new AssetsHtmlContentView.Params(activity.getIntent().getExtras());
            // The app bar and the content text view are looked up inside the root inflated from
            // the layout passed to super.
            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssetsHtmlContentViewFragment.this.callActivityBackPressed();
                }
            });
            mAppBar.setTitleText(mParams.getTitle());
            mContent = ViewUtil.findViewByID(mRootView, R.id.content);
        }

        public boolean showContent(CharSequence html) {
            // Shows the HTML as styled text in the TextView and always reports success.
            mContent.setText(html);
            return true;
        }
    }
}
