/*
 * Feedback screen with a single text field. Content inflates the layout and wires the app bar:
 * back goes to the activity's back handling, and more asks the proxy to submit. The proxy reads
 * the text through getFeedbackForm and, once the server accepts it, calls closeSelf to finish the
 * activity.
 */
package com.milera.hellorf.module.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.module.AppBar;

public class FeedbackViewFragment extends BaseFragment implements FeedbackView {

    public static FeedbackViewFragment newInstance() {
        Bundle bundle = new Bundle();

        FeedbackViewFragment feedbackViewFragment = new FeedbackViewFragment();
        feedbackViewFragment.setArguments(bundle);

        return feedbackViewFragment;
    }

    private class Content extends PreloadFragment.PreloadSubViewHelper {
        /**
         * Field initializers run after the super constructor, so this reads mRootView as the
         * helper's constructor left it.
         */
        private AppBar mAppBar = new AppBar(mRootView);
        private EditText mEdit;

        public Content(@NonNull Activity activity, @NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_feedback_view);

            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });
            mAppBar.setOnMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a proxy the tap is ignored.
                    FeedbackViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return;
                    }
                    viewProxy.submit();
                }
            });

            mEdit = ViewUtil.findViewByID(mRootView, R.id.edit);
        }

        public FeedbackForm getFeedbackForm() {
            FeedbackForm feedbackForm = new FeedbackForm();

            // Takes the field's current text on each call, so the form holds what is typed at the
            // moment of submit.
            feedbackForm.content = mEdit.getText().toString();

            return feedbackForm;
        }
    }

    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Closes any earlier helper quietly before replacing it.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        // The proxy receives this fragment as its view.
        return new FeedbackViewProxy(this);
    }

    @Override
    @Nullable
    public FeedbackViewProxy getDefaultViewProxy() {
        return (FeedbackViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public FeedbackForm getFeedbackForm() {
        // Returns null while no usable content exists, for example before the first content is
        // built; the proxy then stops the submit.
        if (!AvailableUtil.isAvailable(mContent)) {
            return null;
        }

        return mContent.getFeedbackForm();
    }

    @Override
    public boolean closeSelf() {
        // Returns false when the fragment or its activity is unavailable; otherwise it finishes
        // the activity and returns true.
        if (!isAvailable()) {
            return false;
        }
        Activity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        activity.finish();
        return true;
    }

}
