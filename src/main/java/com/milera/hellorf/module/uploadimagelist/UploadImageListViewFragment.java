/*
 * Shows the local image-upload records, each with cover, title with image count, creation time,
 * progress and status-dependent actions, or a single placeholder row when there are none. The
 * fragment builds a Content helper when its preload view is shown, and forwards
 * UploadImageListView calls and picker results to it while it is available. Each bound row polls
 * the upload engine a second after every bind through WeakQueryCallback, merging the answer and
 * rebinding until the record is finished or removed. Pause, retry and remove change status both on
 * the record and in the engine. New uploads go from the row through the proxy, the picker and then
 * the confirm screen.
 */
package com.milera.hellorf.module.uploadimagelist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.lang.WeakAvailable;
import com.okandroid.boot.thread.Threads;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.DimenUtil;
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
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.module.uploadimageconfirm.UploadImageConfirmActivity;
import com.milera.hellorf.util.UriUtil;
import com.milera.hellorf.widget.UploadProgressView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class UploadImageListViewFragment extends BaseFragment implements UploadImageListView {

    /**
     * Matched in Content.onActivityResult to recognise the picker's result.
     */
    private static final int REQUEST_CODE_IMAGE_PICK = 1;

    /**
     * Attaches an empty arguments bundle; nothing is put in it.
     */
    public static UploadImageListViewFragment newInstance() {
        Bundle args = new Bundle();

        UploadImageListViewFragment fragment = new UploadImageListViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until showPreloadContentView runs; every view call checks it with AvailableUtil before
     * use.
     */
    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity parentActivity,
                                          @NonNull LayoutInflater preloadInflater,
                                          @NonNull ViewGroup container) {
        // The earlier Content, if any, goes through closeQuietly before it is replaced, so each
        // showing builds a fresh helper over the given container.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(parentActivity, preloadInflater, container);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Content handles the picker request; other codes, or a Content that is not available,
        // fall through to the base class.
        if (AvailableUtil.isAvailable(mContent)) {
            if (mContent.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the screen from the list layout and holds the app bar, the vertical list and its
     * adapter; it does the work behind each UploadImageListView call.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {

        private final AppBar mAppBar;
        private final RecyclerView mRecyclerView;
        private final DataAdapter mDataAdapter;

        /**
         * The two group ids double as view types: onCreateViewHolder matches viewType against
         * these same values.
         */
        private final int DATA_GROUP_DEFAULT = 1;
        private final int DATA_GROUP_EMPTY = 2;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_upload_image_list_view);

            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });

            mRecyclerView = ViewUtil.findViewByID(mRootView, R.id.recycler);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

            mDataAdapter = new DataAdapter(mRecyclerView);
            mRecyclerView.setAdapter(mDataAdapter);
        }

        public void startSelectUploadImages(String pickerClass) {
            // The picker is started from the fragment, not the activity, so its result returns to
            // this fragment's onActivityResult and then to Content. Nothing is launched when the
            // activity is not available.
            FragmentActivity activity = SystemUtil.getActivityFromFragment(UploadImageListViewFragment.this);
            if (!AvailableUtil.isAvailable(activity)) {
                return;
            }

            Bundle args = new Bundle();
            // The picker class name travels under this key; the chosen images come back under
            // extra_out_images.
            args.putString("extra_image_picker_class", pickerClass);
            Intent intent = ImagePickerActivity.start(activity, args);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
        }

        /**
         * Returns true when it consumed the result. A picker result is consumed even when the user
         * cancelled; only RESULT_OK hands the image list on.
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_CODE_IMAGE_PICK: {
                    if (resultCode == Activity.RESULT_OK) {
                        ArrayList<String> uploadImages = data.getStringArrayListExtra("extra_out_images");
                        UploadImageListViewProxy proxy = UploadImageListViewFragment.this.getDefaultViewProxy();
                        if (proxy != null) {
                            // The proxy stores the list and then calls directToImageConfirmView.
                            proxy.onStartUploadImagesSelected(uploadImages);
                        }
                    }
                }
                return true;

                default: {

                }
                // Any other request code is left to the caller, which passes it to the base
                // fragment.
                return false;
            }
        }

        public boolean directToImageConfirmView() {
            // Returns false, opening nothing, when the activity is not available; true once the
            // confirm screen was started.
            FragmentActivity activity = SystemUtil.getActivityFromFragment(UploadImageListViewFragment.this);
            if (!AvailableUtil.isAvailable(activity)) {
                return false;
            }
            startActivity(UploadImageConfirmActivity.startIntent(activity));
            return true;
        }

        public void showUploadImageList(ArrayList<ImageUploadManager.ImageUploadInfo> data) {
            // The default group takes the list as given, even when it is null or empty.
            mDataAdapter.setGroupItems(DATA_GROUP_DEFAULT, data);
            if (data == null || data.isEmpty()) {
                // The placeholder string is never read: ItemEmptyViewHolder ignores its bound
                // object, so one row is enough to show the empty layout.
                mDataAdapter.setGroupItems(DATA_GROUP_EMPTY, Arrays.asList("empty"));
            } else {
                mDataAdapter.clearGroupItems(DATA_GROUP_EMPTY);
            }
            // A full rebind, since both groups may have changed.
            mDataAdapter.notifyDataSetChanged();
        }

        private class DataAdapter extends RecyclerViewGroupAdapter {

            /**
             * One formatter per adapter, in the device locale, used only while binding record
             * rows.
             */
            private final SimpleDateFormat DATE_FORMAT_DEFAULT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

            public DataAdapter(RecyclerView recyclerView) {
                super(recyclerView);
            }

            /**
             * Any view type other than the two groups falls back to a record row.
             */
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                switch (viewType) {
                    case DATA_GROUP_DEFAULT: {
                        return new ItemViewHolder(parent);
                    }

                    case DATA_GROUP_EMPTY: {
                        return new ItemEmptyViewHolder(parent);
                    }

                    default: {

                    }
                    return new ItemViewHolder(parent);
                }
            }

            /**
             * Row for one upload record. Besides binding, it asks the upload engine for fresh
             * state of its record and rebinds from the answer, so the row updates while it stays
             * in the list.
             */
            private class ItemViewHolder extends RecyclerView.ViewHolder implements HolderUpdate,
                    ImageUploadManager.ImageUploadEngine.QueryCallback {

                /**
                 * 64dp in pixels, used as both width and height when loading the cover.
                 */
                private final int COVER_SIZE = DimenUtil.dp2px(64);

                private final SimpleDraweeView mCoverView;
                private final TextView mItemTitle;
                private final TextView mItemTime;
                private final UploadProgressView mItemProgress;
                private final View mItemActions;
                private final View mItemActionRetry;
                private final View mItemActionCancel;
                private final View mItemActionDelete;
                private final View mItemActionNew;
                private final View mItemActionShow;

                public ItemViewHolder(ViewGroup parent) {
                    // attachToRoot is false because the RecyclerView attaches the row itself.
                    super(mInflater.inflate(R.layout.hellorf_upload_image_list_item_view, parent, false));

                    mCoverView = ViewUtil.findViewByID(itemView, R.id.simple_drawee_view);
                    mItemTitle = ViewUtil.findViewByID(itemView, R.id.item_title);
                    mItemTime = ViewUtil.findViewByID(itemView, R.id.item_time);
                    mItemProgress = ViewUtil.findViewByID(itemView, R.id.item_progress);

                    // All five action buttons sit inside the actions container and are looked up
                    // there.
                    mItemActions = ViewUtil.findViewByID(itemView, R.id.item_actions);
                    mItemActionRetry = ViewUtil.findViewByID(mItemActions, R.id.item_action_retry);
                    mItemActionCancel = ViewUtil.findViewByID(mItemActions, R.id.item_action_cancel);
                    mItemActionDelete = ViewUtil.findViewByID(mItemActions, R.id.item_action_delete);
                    mItemActionNew = ViewUtil.findViewByID(mItemActions, R.id.item_action_new);
                    mItemActionShow = ViewUtil.findViewByID(mItemActions, R.id.item_action_show);

                    // Each button calls a holder method that works on mItem and the holder's
                    // current adapter position.
                    mItemActionRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retryItem();
                        }
                    });

                    mItemActionCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pauseItem();
                        }
                    });

                    mItemActionDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeItem();
                        }
                    });

                    mItemActionNew.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startNewUpload();
                        }
                    });

                    mItemActionShow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPictureList();
                        }
                    });
                }

                /**
                 * Record this holder is bound to now; replaced on every onHolderUpdate, so it
                 * changes when the holder is reused.
                 */
                private ImageUploadManager.ImageUploadInfo mItem;
                @Override
                public void onQueryCallback(ImageUploadManager.ImageUploadInfo data) {
                    ImageUploadManager.ImageUploadInfo info = mItem;
                    if (info == null) {
                        return;
                    }
                    if (data == null) {
                        return;
                    }
                    // A bound record with a null localId never takes an answer.
                    if (info.localId == null || !info.localId.equals(data.localId)) {
                        return;
                    }
                    int pos = getAdapterPosition();
                    if (pos < 0) {
                        return;
                    }
                    info.fastApply(data);
                    onHolderUpdate(info, pos);
                }

                private void updateSelf() {
                    // The engine gets the WeakQueryCallback wrapper, not the holder, and the
                    // wrapper hands the answer back on the UI thread.
                    WeakQueryCallback callback = new WeakQueryCallback(this);
                    ImageUploadManager.ImageUploadInfo info = mItem;
                    if (info != null) {
                        ImageUploadManager.getInstance().getImageUploadEngine().queryBy(info, callback);
                    }
                }

                @Override
                public void onHolderUpdate(Object object, int position) {
                    mItem = (ImageUploadManager.ImageUploadInfo) object;

                    // A negative coverIndex means no cover and passes a null Uri to showImage.
                    Uri coverUri = mItem.coverIndex >= 0 ? UriUtil.fromFilePath(mItem.images.get(mItem.coverIndex).path) : null;
                    ImageUtil.showImage(mCoverView, coverUri, COVER_SIZE, COVER_SIZE);

                    int imageCount = mItem.images != null ? mItem.images.size() : 0;
                    mItemTitle.setText(mItem.title + "(" + imageCount + ")");

                    // localTimeCreate is taken as epoch milliseconds and shown to the minute.
                    mItemTime.setText(DATE_FORMAT_DEFAULT.format(new Date(mItem.localTimeCreate)));

                    final int progress = getItemProgress();
                    mItemProgress.setProgress(progress);

                    updateActions();

                    // keep polling the upload state unless the item is finished or removed
                    if (mItem.localUploadStatus != ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_COMPLETE
                            && mItem.localUploadStatus != ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_DELETE) {
                        updateSelfWithDelay();
                    }
                }

                /**
                 * Token of the most recent scheduled poll; a pending poll runs only while its own
                 * token is still stored here.
                 */
                private Object mDelayFlag;
                /**
                 * Each call replaces the token, so only the latest scheduled poll fires. Example:
                 * a bind schedules poll A; a rebind 300 ms later stores B; when A comes due the
                 * token is B and A does nothing, while B runs updateSelf 1000 ms after the rebind.
                 */
                public void updateSelfWithDelay() {
                    final Object flag = new Object();
                    mDelayFlag = flag;
                    // Posting on the row view runs the check on the first animation frame after
                    // the 1000 ms delay.
                    ViewCompat.postOnAnimationDelayed(itemView, new Runnable() {
                        @Override
                        public void run() {
                            if (mDelayFlag == flag) {
                                updateSelf();
                            }
                        }
                    }, 1000);
                }

                private void updateActions() {
                    // Waiting or uploading shows cancel and delete. Paused or failed shows retry and
                    // delete. Finished, removed or any unknown status shows delete, new and show.
                    switch (mItem.localUploadStatus) {
                        case ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_IDLE:
                        case ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING: {
                            showOnlyActions(mItemActionCancel, mItemActionDelete);
                        }
                        break;

                        case ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_PAUSE:
                        case ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_ERROR: {
                            showOnlyActions(mItemActionRetry, mItemActionDelete);
                        }
                        break;

                        case ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_COMPLETE:
                        case ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_DELETE:
                        default: {
                            showOnlyActions(mItemActionDelete, mItemActionNew, mItemActionShow);
                        }
                        break;
                    }
                }

                /**
                 * Hides all five actions first, so anything not passed ends up gone; a null
                 * varargs array leaves them all hidden.
                 */
                private void showOnlyActions(View... views) {
                    View[] allViews = new View[]{
                            mItemActionRetry,
                            mItemActionCancel,
                            mItemActionDelete,
                            mItemActionNew,
                            mItemActionShow,
                    };

                    for (View v : allViews) {
                        v.setVisibility(View.GONE);
                    }

                    if (views != null) {
                        for (View v : views) {
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }

                private void removeItem() {
                    // No dialog is shown without an available activity.
                    Activity activity = getActivity();
                    if (!AvailableUtil.isAvailable(activity)) {
                        return;
                    }
                    final String message;
                    // An item that is uploading gets a separate confirmation text that also asks
                    // about stopping the upload.
                    if (mItem.localUploadStatus == ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING) {
                        message = "是否终止上传，并清除此组图的上传记录？";
                    } else {
                        message = "是否清除此组图的上传记录？";
                    }
                    // Cancelable, so back dismisses it; the negative button only closes it.
                    new AlertDialog.Builder(activity)
                            .setCancelable(true)
                            .setMessage(message)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removal happens only after the positive button.
                                    removeItemImmediately();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }

                private void startNewUpload() {
                    // Goes through the proxy, which opens a new editor and then asks this fragment
                    // to start the picker; nothing happens without an activity or a proxy.
                    Activity activity = getActivity();
                    if (!AvailableUtil.isAvailable(activity)) {
                        return;
                    }
                    UploadImageListViewProxy proxy = getDefaultViewProxy();
                    if (proxy == null) {
                        return;
                    }
                    proxy.startNewImageUpload();
                }

                private void showPictureList() {
                    Activity activity = getActivity();
                    if (!AvailableUtil.isAvailable(activity)) {
                        return;
                    }
                    // Opens the main screen's picture list; without an available activity nothing
                    // is started.
                    activity.startActivity(MainActivity.viewPictureListIntent(activity));
                }

                /**
                 * Takes the row out of the adapter and marks the record removed in the engine. It
                 * returns true whenever the holder still has a position, whether or not the
                 * adapter removed anything.
                 */
                private boolean removeItemImmediately() {
                    ImageUploadManager.ImageUploadInfo info = mItem;
                    // A holder that already left the adapter has position -1 and changes nothing.
                    int pos = getAdapterPosition();
                    if (pos < 0) {
                        return false;
                    }
                    // Counted before removal. showUploadImageList clears the placeholder group
                    // while records exist, so a count of 1 means this was the last record.
                    // Example: one record, size 1, and after removal the placeholder row is put
                    // back.
                    int size = mDataAdapter.getItemCount();
                    int[] range = mDataAdapter.removeItem(pos);
                    if (range != null) {
                        // removeItem returns {start, count} for notifyItemRangeRemoved, or null
                        // when nothing was removed. Only then is the engine told to mark the item
                        // removed.
                        mDataAdapter.notifyItemRangeRemoved(range[0], range[1]);
                        // info was read from mItem before the removal, so the engine gets the
                        // record that was on this row.
                        ImageUploadManager.getInstance().getImageUploadEngine().changeUploadStatusTo(info, ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_DELETE, null);
                        if (size == 1) {
                            mDataAdapter.setGroupItems(DATA_GROUP_EMPTY, Arrays.asList("empty"));
                            mDataAdapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }

                private void pauseItem() {
                    // Pause needs no confirmation and acts at once.
                    pauseItemImmediately();
                }

                private boolean pauseItemImmediately() {
                    ImageUploadManager.ImageUploadInfo info = mItem;
                    int pos = getAdapterPosition();
                    // Without an adapter position nothing changes and false is returned.
                    if (pos < 0) {
                        return false;
                    }
                    // The local status is set first, so the rebind from notifyItemChanged shows
                    // the retry actions at once without waiting for the engine. A paused item is
                    // neither finished nor removed, so polling continues.
                    info.changeUploadStatusTo(ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_PAUSE);
                    ImageUploadManager.getInstance().getImageUploadEngine().changeUploadStatusTo(info, ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_PAUSE, null);
                    mDataAdapter.notifyItemChanged(pos);
                    return true;
                }

                private void retryItem() {
                    // Retry acts at once, without a dialog.
                    retryItemImmediately();
                }

                private boolean retryItemImmediately() {
                    ImageUploadManager.ImageUploadInfo info = mItem;
                    int pos = getAdapterPosition();
                    if (pos < 0) {
                        return false;
                    }
                    // Back to IDLE on the record first and then in the engine; IDLE rows show
                    // cancel and delete, and since IDLE is neither finished nor removed the row
                    // keeps polling after the rebind.
                    info.changeUploadStatusTo(ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_IDLE);
                    ImageUploadManager.getInstance().getImageUploadEngine().changeUploadStatusTo(info, ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_IDLE, null);
                    mDataAdapter.notifyItemChanged(pos);
                    return true;
                }

                /**
                 * Percent from 0 to 100 for the progress bar. Example: 4 images with 2 server
                 * paths give total 5 and 200 / 5 = 40; all 4 give 80; 2 images with 1 give 33,
                 * since the cast truncates 33.3.
                 */
                private int getItemProgress() {
                    // Only a finished item reports 100. The extra slot in total keeps a group whose
                    // images all have server paths just below full until it is finished.
                    if (mItem.localUploadStatus == ImageUploadManager.ImageUploadInfo.LOCAL_UPLOAD_STATUS_COMPLETE) {
                        return 100;
                    }
                    // As in the title, a null images list counts as 0, which gives 0 / 1.
                    if (mItem.images == null) {
                        return 0;
                    }
                    int total = mItem.images.size() + 1;
                    int current = 0;
                    for (ImageUploadManager.ImageUploadInfo.Image image : mItem.images) {
                        // An image counts as uploaded once its serverPath is neither null nor
                        // empty.
                        if (!TextUtils.isEmpty(image.serverPath)) {
                            current++;
                        }
                    }

                    return (int) ((current * 100f) / total);
                }
            }

            /**
             * Placeholder row for the empty group; it has nothing to bind.
             */
            private class ItemEmptyViewHolder extends RecyclerView.ViewHolder implements HolderUpdate {

                public ItemEmptyViewHolder(ViewGroup parent) {
                    super(mInflater.inflate(R.layout.hellorf_upload_image_list_item_empty_view, parent, false));
                }

                @Override
                public void onHolderUpdate(Object object, int position) {

                }
            }
        }
    }

    /**
     * Each view call is dropped when Content is not available; directToImageConfirmView then
     * reports false.
     */
    @Override
    public void startSelectUploadImages(String imagePickerClass) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.startSelectUploadImages(imagePickerClass);
        }
    }

    @Override
    public boolean directToImageConfirmView() {
        return AvailableUtil.isAvailable(mContent) && mContent.directToImageConfirmView();
    }

    @Override
    public void showUploadImageList(ArrayList<ImageUploadManager.ImageUploadInfo> data) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.showUploadImageList(data);
        }
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        // The proxy gets this fragment as its UploadImageListView.
        return new UploadImageListViewProxy(this);
    }

    @Nullable
    @Override
    public UploadImageListViewProxy getDefaultViewProxy() {
        // Narrows the base proxy so callers can reach startNewImageUpload and
        // onStartUploadImagesSelected; it may be null, so callers check.
        return (UploadImageListViewProxy) super.getDefaultViewProxy();
    }

    /**
     * Handed to the upload engine in place of a row holder. The wrapped callback is given to
     * WeakAvailable and read back through getObject only when the UI-thread runnable runs.
     */
    private static class WeakQueryCallback extends WeakAvailable implements
            ImageUploadManager.ImageUploadEngine.QueryCallback {

        public WeakQueryCallback(ImageUploadManager.ImageUploadEngine.QueryCallback callback) {
            super(callback);
        }

        @Override
        public void onQueryCallback(final ImageUploadManager.ImageUploadInfo data) {
            Threads.runOnUi(new Runnable() {
                @Override
                public void run() {
                    ImageUploadManager.ImageUploadEngine.QueryCallback callback = (ImageUploadManager.ImageUploadEngine.QueryCallback) getObject();
                    // When getObject returns null the answer is dropped and that row schedules no
                    // further poll.
                    if (callback != null) {
                        callback.onQueryCallback(data);
                    }
                }
            });
        }
    }
}
