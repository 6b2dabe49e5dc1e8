/*
 * Shows the images selected in the current upload editor as a vertical list, each row with a
 * preview and an editable description, under a header that gives the image count. Content builds
 * the views when the preload base asks for them. The app bar's back button goes to the activity's
 * back handling, and its more button hands off to the proxy's submit. Text typed in a row is
 * written straight into that row's editor item, and after a successful submit the proxy calls
 * closeWithExit, which opens the main screen's upload list.
 */
package com.milera.hellorf.module.editimagedetailinfo;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.util.UriUtil;

public class EditImageDetailInfoViewFragment extends BaseFragment implements EditImageDetailInfoView {

    public static EditImageDetailInfoViewFragment newInstance() {
        Bundle bundle = new Bundle();
        EditImageDetailInfoViewFragment fragment = new EditImageDetailInfoViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Owns the inflated layout, app bar and list for one showing of the screen; the fragment
     * replaces it each time the base asks for content.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {
        /**
         * Key of the adapter's only group of rows, used both to fill it and to count it.
         */
        private final int GROUP_DEFAULT = 1;

        private final AppBar mAppBar;
        private final RecyclerView mRecyclerView;
        private final TextView mImagesCountDesc;
        private final DataAdapter mDataAdapter;

        public Content(@NonNull Activity activity, @NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_edit_image_detail_info_view);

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
                    EditImageDetailInfoViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy != null) {
                        viewProxy.submit();
                    }
                }
            });

            mImagesCountDesc = ViewUtil.findViewByID(mRootView, R.id.images_count_desc);
            mRecyclerView = ViewUtil.findViewByID(mRootView, R.id.recycler);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            mDataAdapter = new DataAdapter(mRecyclerView);
            // Rows are filled once, here, from the selectedItems of a copy of the upload manager's
            // current editor.
            mDataAdapter.setGroupItems(GROUP_DEFAULT, ImageUploadManager.getInstance().getCurrentEditor().copy().selectedItems);
            mRecyclerView.setAdapter(mDataAdapter);

            // The header appends the row count in parentheses; with three selected images it ends
            // in "(3张)".
            mImagesCountDesc.setText("编辑单图信息 (" + mDataAdapter.getGroupItemCount(GROUP_DEFAULT) + "张)");
        }

        private class DataAdapter extends RecyclerViewGroupAdapter {
            /**
             * Target width and height for every preview: the pixel size DimenUtil gives for 300
             * dp.
             */
            private final int DP_300 = DimenUtil.dp2px(300f);

            public DataAdapter(RecyclerView recyclerView) {
                super(recyclerView);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ItemViewHolder(parent);
            }

            private class ItemViewHolder extends RecyclerView.ViewHolder implements RecyclerViewGroupAdapter.HolderUpdate {
                /**
                 * Item bound to this row; the text watcher writes into it, and does nothing until
                 * the first bind sets it.
                 */
                private ImageUploadManager.Editor.Item mItem;
                private SimpleDraweeView mDraweeView;
                private EditText mImageDescEditor;

                public ItemViewHolder(ViewGroup parent) {
                    super(mInflater.inflate(R.layout.hellorf_edit_image_detail_info_item_view, parent, false));

                    // With recycling off, RecyclerView does not hand this holder to another
                    // position after it leaves the screen.
                    setIsRecyclable(false);

                    mDraweeView = ViewUtil.findViewByID(itemView, R.id.simple_drawee_view);
                    mImageDescEditor = ViewUtil.findViewByID(itemView, R.id.item_image_desc);
                    mImageDescEditor.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Reads the field once so the null check and the write use the same
                            // item.
                            ImageUploadManager.Editor.Item item = mItem;
                            if (item != null) {
                                item.imageDesc = s.toString();
                            }
                        }
                    });
                }

                @Override
                public void onHolderUpdate(Object data, int position) {
                    // Set before setText below, because setText fires afterTextChanged, which must
                    // write to the new item rather than the previously bound one. For example,
                    // binding an item whose imageDesc is null shows an empty field, and the
                    // watcher then stores an empty string back into that item.
                    mItem = (ImageUploadManager.Editor.Item) data;

                    mImageDescEditor.setText(mItem.imageDesc);
                    // Loads the local file at imagePath through a file URI, with DP_300 passed as
                    // both target dimensions.
                    ImageUtil.showImage(mDraweeView, UriUtil.fromFilePath(mItem.imagePath), DP_300, DP_300);
                }
            }
        }
    }

    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Closes any earlier helper quietly before building the new one, so a repeated call does
        // not leave the old one open.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        // The proxy takes this fragment as its view; the submit logic lives there.
        return new EditImageDetailInfoViewProxy(this);
    }

    @Override
    @Nullable
    public EditImageDetailInfoViewProxy getDefaultViewProxy() {
        // Narrows the base proxy to this screen's type; null when the base has none.
        return (EditImageDetailInfoViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public boolean closeWithExit() {
        // Returns false without navigating when the fragment or its activity is no longer
        // available. When both are available, it opens the main screen's upload list and still
        // returns false, so the result never signals that navigation happened.
        if (!isAvailable()) {
            return false;
        }
        FragmentActivity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        startActivity(MainActivity.viewImageUploadListIntent(activity));
        return false;
    }

}
