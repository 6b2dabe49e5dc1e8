/*
 * Shows the selected upload images in a three-column grid and lets the user choose one as the
 * cover. Tapping a cell, or the app bar's more button, passes the chosen item to
 * UploadImageCoverPickerViewProxy.submit. The proxy stores the item as the editor's coverItem and
 * calls finishSelect here, which ends the activity with RESULT_OK. The grid starts with the
 * editor's current coverItem as its selection, so pressing more without tapping keeps the existing
 * cover.
 */
package com.milera.hellorf.module.uploadimagecoverpicker;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.DimenUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.okandroid.boot.widget.RecyclerViewGroupAdapter;
import com.okandroid.imagepicker.util.ImageUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.util.UriUtil;

public class UploadImageCoverPickerViewFragment extends BaseFragment implements UploadImageCoverPickerView {

    private Content mContent;
    
    public static UploadImageCoverPickerViewFragment newInstance() {
        Bundle args = new Bundle();
        UploadImageCoverPickerViewFragment fragment = new UploadImageCoverPickerViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Any earlier Content is closed quietly before a new one replaces it in mContent.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new UploadImageCoverPickerViewProxy(this);
    }

    @Override
    @Nullable
    public UploadImageCoverPickerViewProxy getDefaultViewProxy() {
        return (UploadImageCoverPickerViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public void finishSelect() {
        // Both the fragment and its host activity must still be available; otherwise the call is
        // dropped without finishing.
        if (!isAvailable()) {
            return;
        }
        Activity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return;
        }
        // The chosen cover is not in the result; the proxy has already stored it as coverItem on
        // getCurrentEditor().
        activity.setResult(Activity.RESULT_OK, null);
        activity.finish();
    }

    private class Content extends PreloadFragment.PreloadSubViewHelper {
        /**
         * Single group key under which all selected items are placed.
         */
        private final int GROUP_DEFAULT = 1;
        private final AppBar mAppBar;
        private final RecyclerView mRecyclerView;
        private final DataAdapter mDataAdapter;

        public Content(Activity activity, LayoutInflater layoutInflater, ViewGroup container) {
            super(activity, layoutInflater, container, R.layout.hellorf_upload_image_cover_picker_view);

            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });
            mAppBar.setOnMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls Content's own private finishSelect, which shadows the fragment's and
                    // submits through the proxy instead of finishing directly.
                    finishSelect();
                }
            });

            mRecyclerView = ViewUtil.findViewByID(mRootView, R.id.recycler);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false));
            // The adapter's selection starts as the editor's current coverItem, while the cells
            // come from the selectedItems of the editor's copy().
            mDataAdapter = new DataAdapter(mRecyclerView, ImageUploadManager.getInstance().getCurrentEditor().coverItem);
            mDataAdapter.setGroupItems(GROUP_DEFAULT, ImageUploadManager.getInstance().getCurrentEditor().copy().selectedItems);
            mRecyclerView.setAdapter(mDataAdapter);
        }

        private void finishSelect() {
            if (mDataAdapter == null) {
                return;
            }

            UploadImageCoverPickerViewProxy viewProxy = getDefaultViewProxy();
            if (viewProxy == null) {
                return;
            }
            // A null mSelectedItem is passed through, and the proxy rejects it with a toast.
            viewProxy.submit(mDataAdapter.mSelectedItem);
        }

        private class DataAdapter extends RecyclerViewGroupAdapter {
            /**
             * Thumbnail decode size, 100dp converted to pixels once per adapter.
             */
            private final int DP_100 = DimenUtil.dp2px(100);
            /**
             * Current choice; it starts as the editor's coverItem and a cell tap overwrites it
             * just before submitting.
             */
            private ImageUploadManager.Editor.Item mSelectedItem;

            public DataAdapter(RecyclerView recyclerView, ImageUploadManager.Editor.Item currentSelectedItem) {
                super(recyclerView);
                mSelectedItem = currentSelectedItem;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return new ItemViewHolder(viewGroup);
            }

            private class ItemViewHolder extends RecyclerView.ViewHolder implements RecyclerViewGroupAdapter.HolderUpdate {

                private ImageUploadManager.Editor.Item mItem;
                private SimpleDraweeView mSimpleDraweeView;

                public ItemViewHolder(ViewGroup parent) {
                    super(Content.this.mInflater.inflate(R.layout.hellorf_upload_image_cover_picker_item_view, parent, false));
                    mSimpleDraweeView = ViewUtil.findViewByID(itemView, R.id.simple_drawee_view);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // mItem was set by the latest onHolderUpdate, so the tap picks
                            // whatever item this recycled holder currently shows.
                            mSelectedItem = mItem;
                            finishSelect();
                        }
                    });
                }

                @Override
                public void onHolderUpdate(Object data, int position) {
                    // The data must be an Editor.Item or the cast throws; the image is loaded from
                    // its file path at 100dp square.
                    mItem = (ImageUploadManager.Editor.Item) data;
                    ImageUtil.showImage(mSimpleDraweeView, UriUtil.fromFilePath(mItem.imagePath), DP_100, DP_100);
                }
            }
        }
    }
}
