/*
 * Shows the picked images in a three-column grid for review before upload, with an add tile for
 * repicking, a delete button on each image and a submit action in the app bar. User actions go to
 * UploadImageConfirmViewProxy through submit, requestRepickImages and tryDeleteItem. The proxy
 * answers through the UploadImageConfirmView methods, which forward to the Content holder only
 * while it is available. Repicking launches ImagePickerActivity for a result whose paths reach the
 * proxy through onActivityResult. The grid adapter keeps two groups, the image items and a single
 * add tile, and submit stays disabled while the image group is empty.
 */
package com.milera.hellorf.module.uploadimageconfirm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.okandroid.boot.AppContext;
import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.okandroid.boot.widget.RecyclerViewGroupAdapter;
import com.okandroid.imagepicker.app.ImagePickerActivity;
import com.okandroid.imagepicker.util.ImageUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.editgroupimageinfo.EditGroupImageInfoActivity;
import com.milera.hellorf.util.UriUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class UploadImageConfirmViewFragment extends BaseFragment implements UploadImageConfirmView {
    /**
     * Request code for repicking; Content claims results carrying it, so only other codes reach
     * the base fragment.
     */
    private static final int REQUEST_CODE_IMAGE_REPICK = 1;

    /**
     * Column count shared by the grid layout manager and the cell size calculation.
     */
    private static final int SPAN_COUNT = 3;
    /**
     * Edge length in pixels of one grid cell, used as the requested image load size; set in
     * onCreate.
     */
    private int mImageCellSize;

    public UploadImageConfirmViewFragment() {
    }

    public static UploadImageConfirmViewFragment newInstance() {
        Bundle bundle = new Bundle();

        UploadImageConfirmViewFragment fragment = new UploadImageConfirmViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cell size comes from the shorter screen side, so three cells fit across in either
        // orientation. For example, a 1080 by 1920 display gives 1080 / 3 = 360 pixels, and
        // integer division drops any remainder.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        mImageCellSize = shortSide / SPAN_COUNT;
    }

    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroupPreload) {
        // The old holder is closed before a new one is built, so each preload call leaves a single
        // live Content.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, viewGroupPreload);
    }

    /**
     * Owns the app bar, the count tip and the image grid; built once per showPreloadContentView.
     */
    private class Content extends PreloadSubViewHelper {
        private final AppBar mAppBar;
        private final TextView mTipText;
        private final RecyclerView mRecyclerView;
        private final DataAdapter mDataAdapter;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup viewGroupPreload) {
            super(activity, inflater, viewGroupPreload, R.layout.hellorf_upload_image_confirm_view);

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
                    // Submit goes to the proxy; the button is only enabled after setTipCount has
                    // seen at least one image.
                    UploadImageConfirmViewProxy proxy = getDefaultViewProxy();
                    if (proxy == null)
                        return;
                    proxy.submit();
                }
            });

            // Starts disabled, so nothing can be submitted before a selection has been shown.
            mAppBar.getMore().setEnabled(false);

            mTipText = ViewUtil.findViewByID(mRootView, R.id.tip_selected_images_count);
            mRecyclerView = ViewUtil.findViewByID(mRootView, R.id.recycler);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LayoutManagerImpl(activity));
            mDataAdapter = new DataAdapter(mRecyclerView);
            // The add group holds one placeholder so the adapter renders one add tile.
            // ViewHolderAdd does not implement HolderUpdate, so the string itself is never bound.
            mDataAdapter.setGroupItems(GROUP_ADD, Arrays.asList("+"));
            mRecyclerView.setAdapter(mDataAdapter);
        }

        /**
         * Updates the count tip and enables submit only for a positive count; for example,
         * deleting the last image brings the count to 0 and disables submit again.
         */
        private void setTipCount(int count) {
            mTipText.setText("已选 " + count + " 张");
            mAppBar.getMore().setEnabled(count > 0);
        }

        /**
         * Replaces the whole image group and redraws every row, then recounts from the adapter
         * rather than from the passed list.
         */
        public void setImagesSelected(ArrayList<ImageUploadManager.Editor.Item> items) {
            mDataAdapter.setGroupItems(GROUP_CONTENT, items);
            mDataAdapter.notifyDataSetChanged();

            setTipCount(mDataAdapter.getGroupItemCount(GROUP_CONTENT));
        }

        /**
         * Same picker launch as on the upload screen, but under the repick request code so the
         * result returns to this fragment.
         */
        private void startRepickImages(String className) {
            FragmentActivity activity = SystemUtil.getActivityFromFragment(UploadImageConfirmViewFragment.this);
            if (!AvailableUtil.isAvailable(activity)) {
                return;
            }

            Bundle bundle = new Bundle();

            bundle.putString("extra_image_picker_class", className);

            Intent intent = ImagePickerActivity.start(activity, bundle);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_REPICK);
        }

        /**
         * The add tile goes through the proxy instead of opening the picker directly; a null proxy
         * drops the tap.
         */
        private void repickImages() {
            UploadImageConfirmViewProxy proxy = getDefaultViewProxy();
            if (proxy == null)
                return;
            proxy.requestRepickImages();
        }

        /**
         * Rebinds every row so each holder re-reads its item's exist flag; always reports true.
         */
        public boolean notifyImagesContentCheckChanged() {
            mDataAdapter.notifyDataSetChanged();
            return true;
        }

        /**
         * removeItem yields a start and count that are passed as the removed range. A null result
         * skips the notification, but the tip is still recounted.
         */
        public void removeImageItemAtPosition(int position) {
            int[] range = mDataAdapter.removeItem(position);
            if (range != null) {
                mDataAdapter.notifyItemRangeRemoved(range[0], range[1]);
            }

            setTipCount(mDataAdapter.getGroupItemCount(GROUP_CONTENT));
        }

        /**
         * Claims the repick code whether or not the pick succeeded; only RESULT_OK passes the
         * extra_out_images paths to the proxy.
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_CODE_IMAGE_REPICK: {
                    if (resultCode == Activity.RESULT_OK) {
                        ArrayList<String> images = data.getStringArrayListExtra("extra_out_images");
                        UploadImageConfirmViewProxy proxy = getDefaultViewProxy();
                        if (proxy != null) {
                            proxy.onRepickImagesResult(images);
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Vertical, non-reversed grid with SPAN_COUNT columns.
         */
        private class LayoutManagerImpl extends GridLayoutManager {
            public LayoutManagerImpl(Context context) {
                super(context, SPAN_COUNT, VERTICAL, false);
            }
        }

        private class DataAdapter extends RecyclerViewGroupAdapter {
            public DataAdapter(RecyclerView recyclerView) {
                super(recyclerView);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The view type is compared with the group constants; any unknown type falls to
                // default and gets an add tile.
                switch (viewType) {
                    default:
                    case GROUP_ADD: return new ViewHolderAdd(parent);
                    case GROUP_CONTENT: return new ViewHolderImage(parent);
                }
            }
        }

        /**
         * Group ids for the adapter, also compared as view types in onCreateViewHolder. Because
         * they are final and constant-initialised, they can serve as case labels and be used in
         * the constructor above despite being declared later.
         */
        private final int GROUP_CONTENT = 1;
        private final int GROUP_ADD = 2;

        private class ViewHolderImage extends RecyclerView.ViewHolder implements RecyclerViewGroupAdapter.HolderUpdate {
            private SimpleDraweeView mSimpleDraweeView;
            private View mExtraMsg;
            private View mActionDelete;

            /**
             * The item last bound to this row; null until the first onHolderUpdate, which is why
             * the delete handler checks it.
             */
            private ImageUploadManager.Editor.Item mItem;

            public ViewHolderImage(ViewGroup parent) {
                super(mInflater.inflate(R.layout.hellorf_upload_image_confirm_item_view_image, parent, false));

                // Rows have no click action of their own; only the delete button responds to taps.
                itemView.setOnClickListener(null);

                mSimpleDraweeView = ViewUtil.findViewByID(itemView, R.id.simple_drawee_view);
                mExtraMsg = ViewUtil.findViewByID(itemView, R.id.extra_msg);
                mActionDelete = ViewUtil.findViewByID(itemView, R.id.item_action_delete);
                mActionDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItem == null) {
                            return;
                        }
                        UploadImageConfirmViewProxy proxy = getDefaultViewProxy();
                        if (proxy == null)
                            return;
                        // Passes the current adapter position rather than the bind position, so
                        // the value stays current after earlier rows are removed.
                        proxy.tryDeleteItem(mItem, getAdapterPosition());
                    }
                });
            }

            @Override
            public void onHolderUpdate(Object item, int position) {
                mItem = (ImageUploadManager.Editor.Item) item;

                // Loads the image file with the precomputed cell size as both requested width and
                // height.
                ImageUtil.showImage(mSimpleDraweeView, UriUtil.fromFilePath(mItem.imagePath), mImageCellSize, mImageCellSize);

                // The extra message is shown only for items whose exist flag is set; GONE removes
                // it from the layout entirely.
                if (mItem.exist) {
                    mExtraMsg.setVisibility(View.VISIBLE);
                } else {
                    mExtraMsg.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Add tile that starts a repick; it needs no item binding, so it does not implement
         * HolderUpdate.
         */
        private class ViewHolderAdd extends RecyclerView.ViewHolder {
            public ViewHolderAdd(ViewGroup parent) {
                super(mInflater.inflate(R.layout.hellorf_upload_image_confirm_item_view_add, parent, false));

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        repickImages();
                    }
                });
            }
        }
    }

    @Override
    public boolean notifyImagesContentCheckChanged() {
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.notifyImagesContentCheckChanged();
        }
        return false;
    }

    @Override
    public void removeImageItemAtPosition(int position) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.removeImageItemAtPosition(position);
        }
    }

    @Override
    public void setImagesSelected(ArrayList<ImageUploadManager.Editor.Item> items) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.setImagesSelected(items);
        }
    }

    @Override
    public void startRepickImages(String className) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.startRepickImages(className);
        }
    }

    /**
     * Content handles the repick code first; anything it does not claim goes to the base fragment.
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
    protected PreloadViewProxy newDefaultViewProxy() {
        return new UploadImageConfirmViewProxy(this);
    }

    @Nullable
    @Override
    public UploadImageConfirmViewProxy getDefaultViewProxy() {
        return (UploadImageConfirmViewProxy) super.getDefaultViewProxy();
    }

    /**
     * Checks the fragment first and then its activity; if either is unavailable it returns false
     * and does not start the edit screen.
     */
    @Override
    public boolean directToEditGroupImageInfoView() {
        if (!isAvailable()) {
            return false;
        }

        FragmentActivity activity = SystemUtil.getActivityFromFragment(UploadImageConfirmViewFragment.this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        startActivity(EditGroupImageInfoActivity.startIntent(activity));
        return true;
    }
}
