/*
 * Wraps the app bar inside a host view: the constructor finds the bar root once, then looks up its
 * back, title and more children inside that root, and the setters act on those cached views.
 */
package com.milera.hellorf.module;

import android.view.View;
import android.widget.TextView;

import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;

public class AppBar {


    private View mView;
    private View mBack;
    private View mTitle;
    private View mMore;

    public AppBar(View hostView) {
        // The bar root must be found first, since findViewByID below searches only inside mView.
        mView = ViewUtil.findViewByID(hostView, R.id.app_bar);
        mBack = findViewByID(R.id.app_bar_back);
        mTitle = findViewByID(R.id.app_bar_title);
        mMore = findViewByID(R.id.app_bar_more);
    }


    public <T> T findViewByID(int id) {
        return ViewUtil.findViewByID(mView, id);
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        if (mBack != null) {
            mBack.setOnClickListener(listener);
        }
    }

    public void setOnMoreClickListener(View.OnClickListener listener) {
        if (mMore != null) {
            mMore.setOnClickListener(listener);
        }
    }

    public void setTitleText(CharSequence text) {
        // instanceof is false for null, so a missing or non-text title child is skipped without
        // error; back and more follow the same rule.
        if (mTitle instanceof TextView) {
            ((TextView) mTitle).setText(text);
        }
    }

    public void setBackText(CharSequence text) {
        if (mBack instanceof TextView) {
            ((TextView) mBack).setText(text);
        }
    }

    public void setMoreText(CharSequence text) {
        if (mMore instanceof TextView) {
            ((TextView) mMore).setText(text);
        }
    }

    public View getView() {
        return mView;
    }

    public View getBack() {
        return mBack;
    }

    public View getMore() {
        return mMore;
    }

    public View getTitle() {
        return mTitle;
    }
}
