/*
 * Gives fragments a loading spinner that is built on first use inside the fragment's root view and
 * then reused by every show and hide call that BaseView requires.
 */
package com.milera.hellorf.app;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.okandroid.boot.app.ext.preload.PreloadFragment;

/**
 * The loading view is a full-size overlay in the fragment's container. It takes all touches while
 * shown.
 */
public abstract class BaseFragment extends PreloadFragment implements BaseView {

    private View mLoadingView;

    @Override
    public void showLoadingView() {
        // The cast assumes the fragment's root view is a ViewGroup; while getView returns null,
        // before the view exists or after it is destroyed, showing does nothing.
        ViewGroup container = (ViewGroup) getView();
        if (container == null) {
            return;
        }
        // A new overlay is built when none exists yet or when the root view was recreated, because
        // the old overlay still belongs to the discarded view.
        if (mLoadingView == null || mLoadingView.getParent() != container) {
            FrameLayout loadingView = new FrameLayout(container.getContext());
            loadingView.setClickable(true);
            loadingView.addView(new ProgressBar(container.getContext()), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            container.addView(loadingView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLoadingView = loadingView;
        }
        // Keeps the overlay above any children added to the container after it was first created.
        mLoadingView.bringToFront();
        mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingView() {
        if (mLoadingView != null) {
            // Hidden with GONE instead of being removed, so the next show reuses the same overlay.
            mLoadingView.setVisibility(View.GONE);
        }
    }
}
