// Stand-in for okandroid's PreloadFragment: background pre-data load, then content and onPrepared.
package com.okandroid.boot.app.ext.preload;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.okandroid.boot.lang.Available;
import com.okandroid.boot.lang.Log;
import com.okandroid.boot.thread.Threads;
import com.okandroid.boot.util.IOUtil;

import java.io.Closeable;
import java.io.IOException;

public abstract class PreloadFragment extends Fragment implements Available {

    private PreloadViewProxy mDefaultViewProxy;
    private boolean mPreDataLoading;
    private FrameLayout mPreloadContainer;
    private ProgressBar mPreloadProgress;

    protected abstract PreloadViewProxy newDefaultViewProxy();

    protected abstract void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container);

    @Nullable
    public PreloadViewProxy getDefaultViewProxy() {
        return mDefaultViewProxy;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDefaultViewProxy = newDefaultViewProxy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mPreloadContainer = new FrameLayout(inflater.getContext());
        mPreloadProgress = new ProgressBar(inflater.getContext());
        mPreloadContainer.addView(mPreloadProgress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return mPreloadContainer;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final PreloadViewProxy proxy = mDefaultViewProxy;
        if (proxy.isPrepared()) {
            showPreloadContent();
            return;
        }
        if (mPreDataLoading) {
            return;
        }
        mPreDataLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    proxy.onPreDataLoadBackground();
                    proxy.setPreDataPrepared(true);
                } catch (Throwable e) {
                    Log.e("fail to load pre data of " + proxy + ": " + e);
                    e.printStackTrace();
                }
                Threads.postUi(new Runnable() {
                    @Override
                    public void run() {
                        mPreDataLoading = false;
                        if (proxy == mDefaultViewProxy && proxy.isPrepared()) {
                            showPreloadContent();
                        }
                    }
                });
            }
        }, "PreloadFragment").start();
    }

    private void showPreloadContent() {
        if (!isAvailable() || mPreloadProgress == null || mPreloadProgress.getParent() == null) {
            return;
        }
        mPreloadContainer.removeView(mPreloadProgress);
        showPreloadContentView(getActivity(), getLayoutInflater(), mPreloadContainer);
        mDefaultViewProxy.onPrepared();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPreloadContainer = null;
        mPreloadProgress = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IOUtil.closeQuietly(mDefaultViewProxy);
        mDefaultViewProxy = null;
    }

    @Override
    public boolean isAvailable() {
        return isAdded() && !isRemoving() && !isDetached() && mDefaultViewProxy != null;
    }

    /**
     * Offers the press to the child preload fragments. Returns true when one consumed it.
     */
    public boolean onBackPressed() {
        if (!isAvailable()) {
            return false;
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof PreloadFragment && ((PreloadFragment) child).onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    protected void callActivityBackPressed() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Inflates layoutRes into parent. After close() it is unavailable and its root view is
     * detached.
     */
    public class PreloadSubViewHelper implements Closeable, Available {

        protected final View mRootView;
        protected final LayoutInflater mInflater;
        private boolean mClosed;

        public PreloadSubViewHelper(Activity activity, LayoutInflater inflater, @Nullable ViewGroup parent, @LayoutRes int layoutRes) {
            mInflater = inflater;
            mRootView = inflater.inflate(layoutRes, parent, false);
            if (parent != null) {
                parent.addView(mRootView);
            }
        }

        @Override
        public boolean isAvailable() {
            return !mClosed && PreloadFragment.this.isAvailable();
        }

        @Override
        public void close() throws IOException {
            mClosed = true;
            ViewParent parent = mRootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mRootView);
            }
        }
    }
}
