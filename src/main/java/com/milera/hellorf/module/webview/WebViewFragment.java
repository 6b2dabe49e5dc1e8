/*
 * Shows a web page inside the app. The host activity's intent extras are decoded into
 * WebView.Params, and the page is loaded into an embedded WebView with JavaScript enabled. The app
 * bar title and a progress bar follow the page as it loads. The fragment forwards pause, resume,
 * destroy and back presses to its content helper, which owns the WebView and tears it down on
 * destroy or when a newer helper replaces it.
 */
package com.milera.hellorf.module.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.lang.Log;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.module.AppBar;

import java.io.IOException;

public class WebViewFragment extends BaseFragment implements WebView {

    private static final String TAG = "WebViewFragment";

    public static WebViewFragment newInstance() {
        Bundle args = new Bundle();
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Content mContent;

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new WebViewProxy(this);
    }

    @Nullable
    @Override
    public WebViewProxy getDefaultViewProxy() {
        return (WebViewProxy) super.getDefaultViewProxy();
    }

    /**
     * Closing the previous helper stops and destroys its WebView before a new one is inflated.
     */
    @Override
    protected void showPreloadContentView(@NonNull final Activity ownerActivity, @NonNull final LayoutInflater inflater, @NonNull final ViewGroup contentHolder) {
        IOUtil.closeQuietly(mContent);
        mContent = new Content(ownerActivity, inflater, contentHolder);
    }

    /**
     * WebView pausing and resuming follow the fragment's lifecycle; the availability check skips
     * this when content does not exist yet.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.onResume();
        }
    }

    /**
     * The content's WebView is destroyed before the base fragment's own teardown runs.
     */
    @Override
    public void onDestroy() {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Gives the base class the first chance to handle the press. Otherwise a back press walks back
     * through the page history, and returns false once there is none, letting the activity handle
     * it.
     */
    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed()) {
            return true;
        }
        if (!isAvailable()) {
            return false;
        }
        return AvailableUtil.isAvailable(mContent) && mContent.onBackPressed();
    }

    /**
     * Finishes the whole host activity instead of stepping back a page; the app bar's more button
     * uses this.
     */
    private boolean closeSelf() {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = SystemUtil.getActivityFromFragment(WebViewFragment.this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        activity.finish();
        return true;
    }

    private class Content extends PreloadFragment.PreloadSubViewHelper {

        public Content(Activity ownerActivity, LayoutInflater inflater, ViewGroup contentHolder) {
            super(ownerActivity, inflater, contentHolder, R.layout.hellorf_web_view);

            // Parameters come from the owning activity's intent extras, as WebActivity.startIntent
            // put them there.
            mParams = new WebView.Params(ownerActivity.getIntent().getExtras());
            mAppBar.setTitleText(mParams.getTitle());
            // The progress bar starts hidden and is shown only from onPageStarted.
            mWebProgress.setVisibility(View.GONE);

            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            // A wide viewport with overview mode lays the page out at its declared width and zooms
            // out to fit the screen.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(android.webkit.WebView view, String title) {
                    // The page title replaces the initial one only when useWebTitle was requested;
                    // otherwise the title given in the intent stays.
                    if (mParams.isUseWebTitle()) {
                        mAppBar.setTitleText(title);
                    }
                }

                @Override
                public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                    // The animated setProgress overload exists only from API 24 (N), so older
                    // devices use the plain setter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mWebProgress.setProgress(newProgress, true);
                    } else {
                        mWebProgress.setProgress(newProgress);
                    }
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                    // ContentLoadingProgressBar's show and hide apply minimum delays, so very
                    // quick loads may never flash the bar.
                    mWebProgress.show();
                }

                @Override
                public void onPageFinished(android.webkit.WebView view, String url) {
                    mWebProgress.hide();
                }
            });

            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewFragment.this.callActivityBackPressed();
                }
            });

            mAppBar.setOnMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewFragment.this.closeSelf();
                }
            });

            final String url = mParams.getUrl();
            Log.d(TAG + " load url: " + url);
            // Headers are sent only when present and non-empty; Params reports absent headers as
            // null.
            if (mParams.getAdditionalHttpHeaders() != null && !mParams.getAdditionalHttpHeaders().isEmpty()) {
                mWebView.loadUrl(url, mParams.getAdditionalHttpHeaders());
            } else {
                mWebView.loadUrl(url);
            }
        }

        private final Params mParams;
        private final AppBar mAppBar = new AppBar(mRootView);
        private final android.webkit.WebView mWebView = ViewUtil.findViewByID(mRootView, R.id.web);
        private final ContentLoadingProgressBar mWebProgress = ViewUtil.findViewByID(mRootView, R.id.web_progress);

        /**
         * Steps back one page when the history allows it. False tells the fragment to let the back
         * press go on.
         */
        public boolean onBackPressed() {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                return false;
            }
        }

        public void onPause() {
            mWebView.onPause();
        }

        public void onResume() {
            mWebView.onResume();
        }

        public void onDestroy() {
            mWebView.stopLoading();
            mWebView.destroy();
        }

        /**
         * Runs when showPreloadContentView replaces this helper through IOUtil.closeQuietly. It
         * releases the WebView as onDestroy does, then lets the superclass close.
         */
        @Override
        public void close() throws IOException {
            mWebView.stopLoading();
            mWebView.destroy();
            super.close();
        }
    }

}
