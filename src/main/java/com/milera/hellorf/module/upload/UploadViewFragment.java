/*
 * Hosts the upload entry screen and passes actions between its widgets, UploadViewProxy and other
 * activities. A tap on the upload action goes to the proxy, which calls back
 * startSelectUploadImages. That launches ImagePickerActivity for a result, and the picked paths
 * come back through onActivityResult to the proxy, which then calls directToImageConfirmView. The
 * app bar's more action opens the upload image list instead. Widget state lives in a Content
 * object rebuilt on each showPreloadContentView, and each UploadView method forwards to it only
 * while it is available; otherwise the call does nothing or returns false.
 */
package com.milera.hellorf.module.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.okandroid.imagepicker.app.ImagePickerActivity;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.uploadimageconfirm.UploadImageConfirmActivity;
import com.milera.hellorf.module.uploadimagelist.UploadImageListActivity;

import java.util.ArrayList;

public class UploadViewFragment extends BaseFragment implements UploadView {
    /**
     * Request code for the picker launch; Content.onActivityResult claims results carrying it, so
     * they never reach the base class.
     */
    private static final int REQUEST_CODE_IMAGE_PICK = 1;

    public UploadViewFragment() {
    }

    /**
     * The arguments bundle is empty but still set, so getArguments() returns a bundle rather than
     * null.
     */
    public static UploadViewFragment newInstance() {
        Bundle bundle = new Bundle();

        UploadViewFragment fragment = new UploadViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Current widget holder; null until showPreloadContentView first runs, then replaced on each
     * later call.
     */
    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroupPreload) {
        // The previous holder is closed before a new one is built, so repeated preload calls leave
        // a single live Content.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, viewGroupPreload);
    }

    /**
     * Inflates the upload layout and wires its two actions; it keeps no upload data, and every
     * decision goes through the proxy.
     */
    private class Content extends PreloadSubViewHelper {
        private AppBar mAppBar;
        private View mActionUpload;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup viewGroupPreload) {
            super(activity, inflater, viewGroupPreload, R.layout.hellorf_upload_view);

            mAppBar = new AppBar(mRootView);
            mAppBar.setOnMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    directToUploadImageListView();
                }
            });

            mActionUpload = ViewUtil.findViewByID(mRootView, R.id.main_action_upload);
            mActionUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewImageUpload();
                }
            });
        }

        public void startNewImageUpload() {
            // A null proxy turns the tap into a no-op.
            UploadViewProxy proxy = getDefaultViewProxy();
            if (proxy == null)
                return;
            proxy.startNewImageUpload();
        }

        /**
         * The picker implementation class chosen by the proxy is handed to ImagePickerActivity
         * under extra_image_picker_class.
         */
        public void startSelectUploadImages(String className) {
            FragmentActivity activity = SystemUtil.getActivityFromFragment(UploadViewFragment.this);
            if (!AvailableUtil.isAvailable(activity)) {
                return;
            }

            Bundle bundle = new Bundle();

            bundle.putString("extra_image_picker_class", className);

            Intent intent = ImagePickerActivity.start(activity, bundle);
            // Started from the fragment rather than the activity, so the result is delivered to
            // this fragment's onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
        }

        /**
         * Returns true for the picker code whatever the result, so a cancelled pick is consumed
         * silently. Only RESULT_OK forwards the extra_out_images list to the proxy, and other
         * codes return false so the base class handles them.
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_CODE_IMAGE_PICK: {
                    if (resultCode == Activity.RESULT_OK) {
                        ArrayList<String> images = data.getStringArrayListExtra("extra_out_images");
                        UploadViewProxy proxy = getDefaultViewProxy();
                        if (proxy != null) {
                            proxy.onStartUploadImagesSelected(images);
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns false without navigating when the hosting activity is unavailable, telling the
         * caller the confirm screen did not open.
         */
        public boolean directToImageConfirmView() {
            FragmentActivity activity = SystemUtil.getActivityFromFragment(UploadViewFragment.this);
            if (!AvailableUtil.isAvailable(activity)) {
                return false;
            }

            startActivity(UploadImageConfirmActivity.startIntent(activity));
            return true;
        }
    }

    /**
     * Checks the fragment first and then its activity; if either is unavailable it returns false
     * and does not start the image list screen.
     */
    public boolean directToUploadImageListView() {
        if (!isAvailable()) {
            return false;
        }

        FragmentActivity activity = SystemUtil.getActivityFromFragment(UploadViewFragment.this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        startActivity(UploadImageListActivity.startIntent(activity));
        return true;
    }

    /**
     * Content gets the first look at every result. Codes it does not claim, and results that
     * arrive while no Content is available, go to the base fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AvailableUtil.isAvailable(mContent)) {
            if (mContent.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startSelectUploadImages(String className) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.startSelectUploadImages(className);
        }
    }

    @Override
    public boolean directToImageConfirmView() {
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.directToImageConfirmView();
        }
        return false;
    }

    /**
     * The preload base calls this to create the screen's proxy, passing this fragment as its
     * UploadView.
     */
    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new UploadViewProxy(this);
    }

    /**
     * Narrows the base proxy to UploadViewProxy. It can be null, and the callers in Content check
     * for that.
     */
    @Nullable
    @Override
    public UploadViewProxy getDefaultViewProxy() {
        return (UploadViewProxy) super.getDefaultViewProxy();
    }

}
