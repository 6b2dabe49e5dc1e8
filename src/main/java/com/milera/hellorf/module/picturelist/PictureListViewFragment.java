/*
 * Shows a paged list of pictures with a status filter, acting as the PictureListView that a
 * PictureListViewProxy drives. The fragment builds an inner Content helper when its preload
 * content view is shown, and forwards each view callback to it only while that helper is
 * available. Content owns the swipe-refresh layout, the recycler and the status selector panel.
 * User actions go back to the proxy (queryFirstPage, reload, onQueryStatusSelect), and results
 * return through showPictureQueryResult or showPictureQueryError, which stop the spinner and
 * rebuild the adapter's picture and footer groups. A loading footer row asks for the next page
 * whenever it is bound.
 */
package com.milera.hellorf.module.picturelist;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.okandroid.boot.AppContext;
import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.thread.Threads;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.DimenUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.okandroid.boot.widget.RecyclerViewGroupAdapter;
import com.okandroid.imagepicker.util.ImageUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.data.api.entity.PagePictureResult;
import com.milera.hellorf.data.api.entity.PictureInfo;
import com.milera.hellorf.data.api.entity.PictureStatus;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class PictureListViewFragment extends BaseFragment implements PictureListView {

    public static PictureListViewFragment newInstance() {
        Bundle args = new Bundle();
        PictureListViewFragment fragment = new PictureListViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public PictureListViewFragment() {
    }

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // The previous Content (null on the first call) is handed to closeQuietly before being
        // replaced, so a second preload does not leave an old helper bound to the views.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    public boolean onBackPressed() {
        // A hidden fragment never consumes Back; the base class gets the first chance, and only
        // then does Content try to close the selector panel.
        if (isHidden()) {
            return false;
        }
        if (super.onBackPressed()) {
            return true;
        }
        if (mContent != null) {
            return mContent.onBackPressed();
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible again, the proxy's status holder is asked to updateSync; each link
        // in the chain is null-checked because the content or proxy may not exist yet.
        if (!hidden) {
            if (AvailableUtil.isAvailable(mContent)) {
                PictureListViewProxy viewProxy = getDefaultViewProxy();
                if (viewProxy != null) {
                    PictureListViewProxy.PictureListStatus pictureListStatus = viewProxy.getPictureListStatus();
                    if (pictureListStatus != null) {
                        pictureListStatus.updateSync();
                    }
                }
            }
        }
    }

    @Override
    public boolean forceRefreshLoad() {
        // Returns false when there is no usable content, so the caller knows no refresh was
        // started.
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.forceRefreshLoad();
        }
        return false;
    }

    @Override
    public void showQueryStatus(PictureStatus pictureQueryStatus) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.showPictureQueryStatus(pictureQueryStatus);
        }
    }

    @Override
    public void showPictureQueryError() {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.showPictureQueryError();
        }
    }

    @Override
    public void showPictureQueryResult(int page, @NonNull PagePictureResult pagePictureResult) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.showPictureQueryResult(page, pagePictureResult);
        }
    }

    /**
     * Created in showPreloadContentView; stays null until then, which is why every forwarding
     * method checks availability first.
     */
    private Content mContent;

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new PictureListViewProxy(this);
    }

    @Nullable
    @Override
    public PictureListViewProxy getDefaultViewProxy() {
        // The cast holds because newDefaultViewProxy always creates a PictureListViewProxy.
        return (PictureListViewProxy) super.getDefaultViewProxy();
    }

    /**
     * Holds the inflated list screen and its widgets; all fields are bound once in the constructor
     * and kept for this helper's lifetime.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {
        private final ViewGroup mQueryStatus;
        private final TextView mQueryStatusText;
        private final SwipeRefreshLayout mRefreshLayout;
        private final RecyclerView mRecyclerView;
        private final DataAdapter mDataAdapter;
        private final QueryStatusSelectorPan mQueryStatusSelectorPan;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup parentView) {
            super(activity, inflater, parentView, R.layout.hellorf_picture_list_view);

            mQueryStatus = ViewUtil.findViewByID(mRootView, R.id.query_status);
            mQueryStatusText = ViewUtil.findViewByID(mRootView, R.id.query_status_text);
            mRefreshLayout = ViewUtil.findViewByID(mRootView, R.id.refresh_layout);

            mRecyclerView = ViewUtil.findViewByID(mRootView, R.id.recycler);
            // Tapping the status bar opens the selector, and a swipe restarts from page one; both
            // paths end in the proxy.
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            mRecyclerView.addItemDecoration(new ItemDecorationImpl());

            mDataAdapter = new DataAdapter(mRecyclerView);
            mRecyclerView.setAdapter(mDataAdapter);

            mQueryStatusSelectorPan = new QueryStatusSelectorPan(ViewUtil.findViewByID(mRootView, R.id.query_status_selector_pan));

            mQueryStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPictureQueryStatus();
                }
            });

            mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    queryFirstPage();
                }
            });
        }

        /**
         * Consumes Back only to close an open selector panel, so the first Back press dismisses
         * the panel rather than leaving the screen.
         */
        public boolean onBackPressed() {
            if (mQueryStatusSelectorPan.isShown()) {
                mQueryStatusSelectorPan.hide();
                return true;
            }
            return false;
        }

        public boolean forceRefreshLoad() {
            // The spinner is turned on before the query so that a programmatic refresh looks the
            // same as a swipe; the result or error callbacks turn it off again.
            mRefreshLayout.setRefreshing(true);
            queryFirstPage();
            return true;
        }

        private void queryFirstPage() {
            // The footer group is cleared first so a stale loading row cannot be bound during the
            // refresh and fire a reload for the next page; range[1] is passed as the removed item
            // count.
            int[] range = mDataAdapter.clearGroupItems(DataAdapter.GROUP_MORE);
            if (range != null) {
                mDataAdapter.notifyItemRangeRemoved(range[0], range[1]);
            }
            PictureListViewProxy viewProxy = getDefaultViewProxy();
            if (viewProxy == null) {
                mRefreshLayout.setRefreshing(false);
                return;
            }
            // A false return means no request went out and no result callback will arrive, so the
            // spinner has to be stopped here or it would spin forever.
            if (!viewProxy.queryFirstPage()) {
                mRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Asks the proxy for the next page without touching the adapter; the footer rows call
         * this, and it stops the spinner on the same no-request cases as queryFirstPage.
         */
        private void reload() {
            PictureListViewProxy viewProxy = getDefaultViewProxy();
            if (viewProxy == null) {
                mRefreshLayout.setRefreshing(false);
                return;
            }
            if (!viewProxy.reload()) {
                mRefreshLayout.setRefreshing(false);
            }
        }

        public void showPictureQueryStatus(PictureStatus pictureQueryStatus) {
            // A negative num means there is no count to show: name "A" with num 3 gives "A (3)",
            // while num -1 gives just "A".
            if (pictureQueryStatus.num < 0) {
                mQueryStatusText.setText(pictureQueryStatus.name);
            } else {
                mQueryStatusText.setText(pictureQueryStatus.name + " (" + pictureQueryStatus.num + ")");
            }
        }

        /**
         * Loaded pictures are kept, and only the footer becomes a single retry row, so a failed
         * next-page load can be retried by tapping it.
         */
        public void showPictureQueryError() {
            mRefreshLayout.setRefreshing(false);
            mDataAdapter.setGroupItems(DataAdapter.GROUP_MORE, Arrays.asList(DataAdapter.VIEW_HOLDER_MORE_TYPE_RETRY));
            mDataAdapter.notifyDataSetChanged();
        }

        public void showPictureQueryResult(int page, @NonNull PagePictureResult pagePictureResult) {
            mRefreshLayout.setRefreshing(false);
            // Page 1 or lower replaces the picture group; later pages are appended to it.
            if (page <= 1) {
                mDataAdapter.setGroupItems(DataAdapter.GROUP_PICTURE_ITEM, pagePictureResult.list);
            } else {
                mDataAdapter.appendGroupItems(DataAdapter.GROUP_PICTURE_ITEM, pagePictureResult.list);
            }
            // The loading footer is shown only if fewer items are held than the total and this
            // page was not empty. For example, with total 50 and 20 items after page 1, 20 < 50
            // gives a loading footer whose binding fetches page 2. An empty page gives the no-more
            // footer even while the count is below total, so empty responses cannot keep
            // triggering reloads.
            if (mDataAdapter.getGroupItemCount(DataAdapter.GROUP_PICTURE_ITEM) < pagePictureResult.total && pagePictureResult.list != null && !pagePictureResult.list.isEmpty()) {
                mDataAdapter.setGroupItems(DataAdapter.GROUP_MORE, Arrays.asList(DataAdapter.VIEW_HOLDER_MORE_TYPE_LOADING));
            } else {
                mDataAdapter.setGroupItems(DataAdapter.GROUP_MORE, Arrays.asList(DataAdapter.VIEW_HOLDER_MORE_TYPE_NO_MORE));
            }
            mDataAdapter.notifyDataSetChanged();
        }

        /**
         * Opens the status panel only while the fragment, its activity and its proxy are all
         * available; returns whether the panel was shown.
         */
        private boolean selectPictureQueryStatus() {
            if (!isAvailable()) {
                return false;
            }
            Activity activity = SystemUtil.getActivityFromFragment(PictureListViewFragment.this);
            if (!AvailableUtil.isAvailable(activity)) {
                return false;
            }
            PictureListViewProxy viewProxy = getDefaultViewProxy();
            if (viewProxy == null) {
                return false;
            }
            // The panel is filled from the current status list, then updateSync is requested on
            // the same status holder.
            mQueryStatusSelectorPan.show(viewProxy.getPictureListStatus().pictureStatuses);
            viewProxy.getPictureListStatus().updateSync();
            return true;
        }

        /**
         * Each group id doubles as the view type, as onCreateViewHolder shows: GROUP_PICTURE_ITEM
         * holds PictureInfo objects and GROUP_MORE holds one int footer kind.
         */
        private class DataAdapter extends RecyclerViewGroupAdapter {
            /**
             * Thumbnails are requested at a 64dp square, converted to pixels once per adapter.
             */
            private final int DP_64 = DimenUtil.dp2px(64);

            private static final int GROUP_PICTURE_ITEM = 1;
            private static final int GROUP_MORE = 100;

            /**
             * Footer kinds stored as the single item of GROUP_MORE; ItemMoreViewHolder casts the
             * bound object back to int to choose text and action.
             */
            private static final int VIEW_HOLDER_MORE_TYPE_NO_MORE = 0;
            private static final int VIEW_HOLDER_MORE_TYPE_RETRY = 1;
            private static final int VIEW_HOLDER_MORE_TYPE_LOADING = 2;

            private final SimpleDateFormat PICTURE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            public DataAdapter(RecyclerView recyclerView) {
                super(recyclerView);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder;
                switch (viewType) {
                    case GROUP_PICTURE_ITEM: {
                        viewHolder = new PictureItemViewHolder(parent);
                    } break;
                    case GROUP_MORE: {
                        viewHolder = new ItemMoreViewHolder(parent);
                    } break;
                    default: {
                        // Only the two group ids are valid view types; any other value means an
                        // item was put in a group this adapter does not render.
                        throw new IllegalStateException("unknown view type: " + viewType);
                    }
                }
                return viewHolder;
            }

            /**
             * Binds one PictureInfo: its thumbnail, id, status text and upload time.
             */
            private class PictureItemViewHolder extends RecyclerView.ViewHolder implements HolderUpdate {
                private PictureInfo mItem;

                private SimpleDraweeView mImage;
                private TextView mItemId;
                private TextView mItemStatus;
                private TextView mItemTime;

                public PictureItemViewHolder(ViewGroup parent) {
                    super(mInflater.inflate(R.layout.hellorf_picture_list_item_view, parent, false));

                    mImage = ViewUtil.findViewByID(itemView, R.id.simple_drawee_view);
                    mItemId = ViewUtil.findViewByID(itemView, R.id.item_id);
                    mItemStatus = ViewUtil.findViewByID(itemView, R.id.item_status);
                    mItemTime = ViewUtil.findViewByID(itemView, R.id.item_time);
                }

                @Override
                public void onHolderUpdate(Object object, int position) {
                    mItem = (PictureInfo) object;

                    Uri uri = null;
                    // An empty or null thumb_url leaves the uri null, and that null is still
                    // passed to showImage so the view is reset when a recycled holder gets a
                    // picture with no thumbnail.
                    if (!TextUtils.isEmpty(mItem.thumb_url)) {
                        uri = Uri.parse(mItem.thumb_url);
                    }

                    ImageUtil.showImage(mImage, uri, DP_64, DP_64);
                    mItemId.setText("ID: " + mItem.pid);
                    // The status text is wrapped in a font tag and parsed with Html.fromHtml so
                    // that only the status value is drawn in the highlight colour.
                    mItemStatus.setText(Html.fromHtml("状态: <font color='#ea4335'>" + getStatusHumanText(mItem.status) + "</font>"));
                    mItemTime.setText("上传时间: " + formatPictureTime());
                }

                /**
                 * Maps the numeric status to display text through the proxy; a missing proxy or a
                 * null text both give an empty string, so the label never shows "null".
                 */
                private String getStatusHumanText(int status) {
                    PictureListViewProxy viewProxy = getDefaultViewProxy();
                    if (viewProxy == null) {
                        return "";
                    }
                    String text = viewProxy.getStatusHumanText(status);
                    return text == null ? "" : text;
                }

                /**
                 * Returns created_at unchanged; the server string is shown as it arrives.
                 */
                private String formatPictureTime() {
                    return mItem.created_at;
                }
            }

            /**
             * Footer row whose text and tap behaviour depend on the bound footer kind.
             */
            private class ItemMoreViewHolder extends RecyclerView.ViewHolder implements HolderUpdate {
                private int mMoreType;
                private TextView mMoreText;

                public ItemMoreViewHolder(ViewGroup parent) {
                    super(mInflater.inflate(R.layout.hellorf_picture_list_item_more_view, parent, false));
                    mMoreText = ViewUtil.findViewByID(itemView, R.id.item_more_text);
                }

                @Override
                public void onHolderUpdate(Object object, int position) {
                    mMoreType = (int) object;

                    updateMoreActions();
                }

                private void updateMoreActions() {
                    // Holders are recycled, so the listener left by a previous retry binding is
                    // removed first; otherwise a no-more or loading row could still react to taps.
                    itemView.setOnClickListener(null);
                    switch (mMoreType) {
                        case VIEW_HOLDER_MORE_TYPE_NO_MORE: {
                            mMoreText.setText("没有更多结果了");
                        } break;
                        case VIEW_HOLDER_MORE_TYPE_LOADING: {
                            mMoreText.setText("加载中...");
                            // The reload is posted rather than called during binding, so the
                            // request and the adapter changes it leads to begin after the current
                            // bind pass; each time the loading row is bound, another reload is
                            // posted.
                            Threads.postUi(new Runnable() {
                                @Override
                                public void run() {
                                    reload();
                                }
                            });
                        } break;
                        case VIEW_HOLDER_MORE_TYPE_RETRY: {
                            mMoreText.setText("加载失败，点击重试");
                            // Only the retry row is clickable; tapping it asks for the next page
                            // again.
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    reload();
                                }
                            });
                        } break;
                        default: {
                            // An unknown kind blanks the text and logs a stack trace instead of
                            // throwing, so a bad footer value does not crash the list.
                            mMoreText.setText(null);
                            new IllegalStateException("unknown more type " + mMoreType).printStackTrace();
                        } break;
                    }
                }
            }

        }

        /**
         * Overlay panel listing the available status filters; tapping its background or any row
         * hides it.
         */
        private class QueryStatusSelectorPan {
            private final View mView;
            private final ViewGroup mItemsGroupView;

            private QueryStatusSelectorPan(View pan) {
                mView = pan;
                mItemsGroupView = ViewUtil.findViewByID(mView, R.id.query_status_selector_pan_items);
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                });
            }

            public void show(List<PictureStatus> pictureStatuses) {
                // Rows are rebuilt on every show so that names and counts match the latest status
                // list, using the same "name (num)" rule as the status bar.
                mItemsGroupView.removeAllViews();
                for (final PictureStatus pictureStatus : pictureStatuses) {
                    TextView view = (TextView) mInflater.inflate(R.layout.hellorf_picture_list_query_status_item_view, mItemsGroupView, false);
                    if (pictureStatus.num < 0) {
                        view.setText(pictureStatus.name);
                    } else {
                        view.setText(pictureStatus.name + " (" + pictureStatus.num + ")");
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PictureListViewProxy viewProxy = PictureListViewFragment.this.getDefaultViewProxy();
                            if (viewProxy != null) {
                                // The proxy is looked up at tap time rather than when the row is
                                // built, and the panel closes whether or not a proxy exists.
                                viewProxy.onQueryStatusSelect(pictureStatus);
                            }
                            hide();
                        }
                    });
                    mItemsGroupView.addView(view);
                }
                mView.setVisibility(View.VISIBLE);
            }

            public void hide() {
                mView.setVisibility(View.GONE);
            }

            public boolean isShown() {
                // Only VISIBLE counts as shown; hide uses GONE.
                return mView.getVisibility() == View.VISIBLE;
            }
        }

        /**
         * Draws a 1px divider above every row except the first: inset by 20dp on both sides
         * between rows, and full width above the last row.
         */
        private class ItemDecorationImpl extends RecyclerView.ItemDecoration {
            private final int mPadding;
            private final Paint mPaint;

            private final int mColorPadding;
            private final int mColorDivider;

            public ItemDecorationImpl() {
                mPadding = DimenUtil.dp2px(20);

                mPaint = new Paint();
                mPaint.setStrokeWidth(1);

                mColorPadding = ContextCompat.getColor(AppContext.getContext(), R.color.hellorf_color_white);
                mColorDivider = ContextCompat.getColor(AppContext.getContext(), R.color.hellorf_color_gray_line);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent == null) {
                    return;
                }
                RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter == null) {
                    return;
                }
                int itemCount = adapter.getItemCount();
                if (itemCount <= 0) {
                    return;
                }
                int adapterPosition = parent.getChildAdapterPosition(view);
                // Position 0 gets no gap, and neither does a view with no adapter position (-1);
                // every other row is pushed down by 1px to leave room for the line drawn in
                // onDraw.
                if (adapterPosition <= 0) {
                    return;
                }
                outRect.top = 1;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (parent == null) {
                    return;
                }
                RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter == null) {
                    return;
                }
                int itemCount = adapter.getItemCount();
                if (itemCount <= 0) {
                    return;
                }
                int childCount = parent.getChildCount();
                if (childCount <= 1) {
                    return;
                }

                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();
                // The loop starts at child 1 because the first visible child gets no line, and
                // each line is drawn at top - 1, the 1px gap reserved by getItemOffsets.
                for (int i = 1; i < childCount; ++i) {
                    View childView = parent.getChildAt(i);
                    int adapterPosition = parent.getChildAdapterPosition(childView);
                    boolean isLast = adapterPosition == itemCount - 1;
                    int top = childView.getTop() - 1;
                    // Between ordinary rows, a full-width white line is laid down first and the
                    // gray divider is drawn over it with mPadding removed from each end. If 20dp
                    // is 60px and the list spans 0 to 1080, the gray runs from 60 to 1020 with
                    // white at both ends. Above the last adapter item the gray line spans the full
                    // width.
                    if (!isLast) {
                        mPaint.setColor(mColorPadding);
                        c.drawLine(left, top, right, top, mPaint);

                        mPaint.setColor(mColorDivider);
                        c.drawLine(left + mPadding, top, right - mPadding, top, mPaint);
                    } else {
                        mPaint.setColor(mColorDivider);
                        c.drawLine(left, top, right, top, mPaint);
                    }
                }
            }

            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            }
        }
    }

}
