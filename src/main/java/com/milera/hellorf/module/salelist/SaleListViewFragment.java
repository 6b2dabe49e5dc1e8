/*
 * Shows a paged list of sales within a chosen start and end date, with date pickers,
 * pull-to-refresh, a running total line and a trailing status row. The fragment forwards each view
 * callback to an inner Content helper, and only while that helper is available. Content builds a
 * RecyclerView whose grouped adapter holds the sale records in one group and a single status value
 * in another. Queries go out through the SaleListViewProxy, and results come back through
 * showSaleQueryResult or showSaleQueryError, which rebuild the groups and stop the spinner.
 * Binding a LOADING status row posts a proxy reload, so the next request starts when that row is
 * shown.
 */
package com.milera.hellorf.module.salelist;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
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
import com.milera.hellorf.data.api.entity.PageSaleResult;
import com.milera.hellorf.data.api.entity.SaleInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class SaleListViewFragment extends BaseFragment implements SaleListView {

    private Content mContent;

    public static SaleListViewFragment newInstance() {
        Bundle arguments = new Bundle();
        SaleListViewFragment fragment = new SaleListViewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Closes the previous Content before building a new one over the fresh container, so only
        // the newest helper receives view callbacks.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    public boolean forceRefreshLoad() {
        // Returns false when there is no usable Content, which tells the caller that no refresh
        // was started.
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.forceRefreshLoad();
        }
        return false;
    }

    @Override
    public void showQueryTime(String timeStart, String timeEnd) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.showQueryTime(timeStart, timeEnd);
        }
    }

    @Override
    public void showSaleQueryError() {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.showSaleQueryError();
        }
    }

    @Override
    public void showSaleQueryResult(int page, @NonNull PageSaleResult result) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.showSaleQueryResult(page, result);
        }
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new SaleListViewProxy(this);
    }

    @Override
    @Nullable
    public SaleListViewProxy getDefaultViewProxy() {
        // The cast holds because newDefaultViewProxy creates a SaleListViewProxy. The result may
        // still be null, so every caller in Content checks it.
        return (SaleListViewProxy) super.getDefaultViewProxy();
    }

    /**
     * Owns the inflated layout and every widget in it, and turns proxy results into adapter
     * groups. Its methods are reached through the fragment's availability-checked callbacks or
     * from its own listeners.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {

        /**
         * onCreateViewHolder switches on these group ids as view types, so a new group needs a
         * matching case there or creating its holder will throw.
         */
        private final int GROUP_SALE_ITEM = 1;
        private final int GROUP_MORE = 100;

        /**
         * One of these values is the only item of the GROUP_MORE group, and ItemMoreViewHolder
         * switches on it to choose the row's text and action.
         */
        private final int VIEW_HOLDER_MORE_TYPE_NO_MORE = 0;
        private final int VIEW_HOLDER_MORE_TYPE_RETRY = 1;
        private final int VIEW_HOLDER_MORE_TYPE_LOADING = 2;

        private final TextView mQueryTimeStart;
        private final TextView mQueryTimeEnd;
        private final TextView mSaleCountText;
        private final SwipeRefreshLayout mRefreshLayout;
        private final RecyclerView mRecyclerView;
        private final DataAdapter mDataAdapter;


        public Content(Activity activity, LayoutInflater inflater, ViewGroup container) {
            super(activity, inflater, container, R.layout.hellorf_sale_list_view);

            mQueryTimeStart = ViewUtil.findViewByID(mRootView, R.id.query_time_start);
            mQueryTimeEnd = ViewUtil.findViewByID(mRootView, R.id.query_time_end);
            mSaleCountText = ViewUtil.findViewByID(mRootView, R.id.sale_count_text);
            mRefreshLayout = ViewUtil.findViewByID(mRootView, R.id.refresh_layout);
            mRecyclerView = ViewUtil.findViewByID(mRootView, R.id.recycler);

            // The list's own size does not depend on its items, so item changes need not trigger a
            // layout of the whole RecyclerView.
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            mRecyclerView.addItemDecoration(new ItemDecorationImpl());

            mDataAdapter = new DataAdapter(mRecyclerView);
            mRecyclerView.setAdapter(mDataAdapter);


            mQueryTimeStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectQueryStart();
                }
            });
            mQueryTimeEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectQueryEnd();
                }
            });
            // The query times and the total stay blank until the proxy calls showQueryTime and the
            // first result arrives.
            mQueryTimeStart.setText(null);
            mQueryTimeEnd.setText(null);
            mSaleCountText.setText(null);

            mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    queryFirstPage();
                }
            });
        }

        public boolean forceRefreshLoad() {
            // Shows the spinner before querying, because queryFirstPage only turns it off. Returns
            // true even when the proxy is missing, in which case queryFirstPage clears the spinner
            // at once.
            mRefreshLayout.setRefreshing(true);
            queryFirstPage();
            return true;
        }

        private void queryFirstPage() {
            // Removes the status row before a first-page query, so a stale RETRY or LOADING row
            // cannot start a reload during the refresh. The returned pair is the start position
            // and the count that notifyItemRangeRemoved expects, and null means there was nothing
            // to remove.
            int[] range = mDataAdapter.clearGroupItems(GROUP_MORE);
            if (range != null) {
                mDataAdapter.notifyItemRangeRemoved(range[0], range[1]);
            }

            SaleListViewProxy proxy = SaleListViewFragment.this.getDefaultViewProxy();
            if (proxy == null) {
                mRefreshLayout.setRefreshing(false);
                return;
            }

            // A false return means the proxy started no query and no result will stop the spinner,
            // so it is cleared here.
            if (!proxy.queryFirstPage()) {
                mRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Called from the status row, both by tapping RETRY and when a LOADING row binds. It
         * follows the same spinner rule as queryFirstPage.
         */
        private void reload() {
            SaleListViewProxy proxy = SaleListViewFragment.this.getDefaultViewProxy();
            if (proxy == null) {
                mRefreshLayout.setRefreshing(false);
                return;
            }

            if (!proxy.reload()) {
                mRefreshLayout.setRefreshing(false);
            }
        }

        public void showQueryTime(String timeStart, String timeEnd) {
            mQueryTimeStart.setText(timeStart);
            mQueryTimeEnd.setText(timeEnd);
        }

        public void showSaleQueryError() {
            mRefreshLayout.setRefreshing(false);

            // Replaces whatever status row was showing with a single RETRY row and keeps the sale
            // items already loaded.
            mDataAdapter.setGroupItems(GROUP_MORE, Arrays.asList(VIEW_HOLDER_MORE_TYPE_RETRY));
            mDataAdapter.notifyDataSetChanged();
        }

        public void showSaleQueryResult(int page, @NonNull PageSaleResult result) {
            mRefreshLayout.setRefreshing(false);

            // Page 1, and anything below it, replaces the sale list, while later pages append to
            // it.
            if (page <= 1) {
                mDataAdapter.setGroupItems(GROUP_SALE_ITEM, result.list);
            } else {
                mDataAdapter.appendGroupItems(GROUP_SALE_ITEM, result.list);
            }

            // Shows LOADING only when fewer items are held than the reported total and this page
            // brought at least one item. With a total of 45 and pages of 20, 20 and 5, the counts
            // are 20 and 40, so LOADING, then 45, so NO_MORE. If the total is 50 but the third
            // page comes back empty at 40, the empty-page check gives NO_MORE and stops further
            // reloads.
            if (mDataAdapter.getGroupItemCount(GROUP_SALE_ITEM) < result.total
                    && result.list != null && !result.list.isEmpty()) {
                mDataAdapter.setGroupItems(GROUP_MORE, Arrays.asList(VIEW_HOLDER_MORE_TYPE_LOADING));
            } else {
                mDataAdapter.setGroupItems(GROUP_MORE, Arrays.asList(VIEW_HOLDER_MORE_TYPE_NO_MORE));
            }

            mDataAdapter.notifyDataSetChanged();

            //noinspection deprecation
            if (page == 1 || (result.list != null && !result.list.isEmpty())) {
                mSaleCountText.setText(Html.fromHtml("共销售 " + result.total
                        + " 张图片"
                        + " 收入合计 "
                        + "<font color='#ea4335'>" + result.total_price + "</font>"
                        + " 元"));
            }

        }

        /**
         * Returns false and shows nothing if Content, the activity or the proxy is unavailable.
         * Otherwise it opens a date picker preset to the proxy's current start time, given in
         * epoch milliseconds.
         */
        private boolean selectQueryStart() {
            if (!isAvailable()) {
                return false;
            }

            Activity activity = SystemUtil.getActivityFromFragment(SaleListViewFragment.this);
            if (!AvailableUtil.isAvailable(activity)) {
                return false;
            }

            SaleListViewProxy proxy = SaleListViewFragment.this.getDefaultViewProxy();
            if (proxy == null) {
                return false;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(proxy.getQueryTimeStart()));
            new DatePickerDialog(activity,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                            // Looks up the proxy again, because the dialog may outlive the proxy
                            // it was opened with.
                            SaleListViewProxy proxy = SaleListViewFragment.this.getDefaultViewProxy();
                            if (proxy == null) {
                                return;
                            }

                            // Keeps the time of day from the current start time and replaces only
                            // the date. The picker's month is zero-based like Calendar.MONTH, so a
                            // March choice arrives as 2 and is stored as 2.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date(proxy.getQueryTimeStart()));
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            proxy.onQueryStartSelect(calendar.getTimeInMillis());
                        }
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
                    .show();
            return true;
        }

        /**
         * Does the same as selectQueryStart, but reads the end time and reports the choice through
         * onQueryEndSelect.
         */
        private boolean selectQueryEnd() {
            if (!isAvailable()) {
                return false;
            }

            Activity activity = SystemUtil.getActivityFromFragment(SaleListViewFragment.this);
            if (!AvailableUtil.isAvailable(activity)) {
                return false;
            }

            SaleListViewProxy proxy = SaleListViewFragment.this.getDefaultViewProxy();
            if (proxy == null) {
                return false;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(proxy.getQueryTimeEnd()));
            new DatePickerDialog(activity,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                            SaleListViewProxy proxy = SaleListViewFragment.this.getDefaultViewProxy();
                            if (proxy == null) {
                                return;
                            }

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date(proxy.getQueryTimeEnd()));
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            proxy.onQueryEndSelect(calendar.getTimeInMillis());
                        }
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
                    .show();
            return true;
        }

        private class DataAdapter extends RecyclerViewGroupAdapter {

            /**
             * Both thumbnail dimensions, 64dp converted to pixels, are handed to
             * ImageUtil.showImage for every sale item.
             */
            private final int DP_64 = DimenUtil.dp2px(64f);

            /**
             * One formatter is shared by all sale item holders of this adapter. It uses the
             * device's default locale and time zone.
             */
            private final SimpleDateFormat SALE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            public DataAdapter(RecyclerView recyclerView) {
                super(recyclerView);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                switch (viewType) {
                    case GROUP_SALE_ITEM: {
                        return new SaleItemViewHolder(parent);
                    }
                    case GROUP_MORE: {
                        return new ItemMoreViewHolder(parent);
                    }
                    default: {
                        // Only the two group ids are valid view types here, so any other group
                        // added to the adapter fails fast.
                        throw new IllegalStateException("unknown view type: " + viewType);
                    }
                }
            }

            private class ItemMoreViewHolder extends RecyclerView.ViewHolder implements RecyclerViewGroupAdapter.HolderUpdate {

                private int mMoreType;

                /**
                 * Field initializers run after the superclass constructor has set itemView, so the
                 * lookup finds the inflated view.
                 */
                private TextView mMoreText = ViewUtil.findViewByID(itemView, R.id.item_more_text);

                public ItemMoreViewHolder(ViewGroup parent) {
                    super(Content.this.mInflater.inflate(R.layout.hellorf_sale_list_item_more_view, parent, false));
                }

                @Override
                public void onHolderUpdate(Object data, int position) {
                    // The data is the boxed int placed in the GROUP_MORE list.
                    mMoreType = (Integer) data;
                    updateMoreActions();
                }

                private void updateMoreActions() {
                    // Holders are recycled, so the listener is cleared first. Without this, a
                    // RETRY click handler could survive onto a NO_MORE or LOADING row.
                    itemView.setOnClickListener(null);
                    switch (mMoreType) {
                        case VIEW_HOLDER_MORE_TYPE_NO_MORE: {
                            mMoreText.setText("没有更多结果了");
                            break;
                        }
                        case VIEW_HOLDER_MORE_TYPE_RETRY: {
                            mMoreText.setText("加载失败，点击重试");
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Content.this.reload();
                                }
                            });
                            break;
                        }
                        case VIEW_HOLDER_MORE_TYPE_LOADING: {
                            mMoreText.setText("加载中...");
                            // The reload is posted rather than called directly, so it runs after
                            // the current binding pass instead of changing the adapter during it.
                            Threads.postUi(new Runnable() {
                                @Override
                                public void run() {
                                    Content.this.reload();
                                }
                            });
                            break;
                        }
                        default: {
                            mMoreText.setText(null);
                            // An unexpected value only blanks the text and prints a trace; the row
                            // stays in the list.
                            new IllegalStateException("unknown more type " + mMoreType).printStackTrace();
                            break;
                        }
                    }
                }
            }

            private class SaleItemViewHolder extends RecyclerView.ViewHolder implements RecyclerViewGroupAdapter.HolderUpdate {

                private SaleInfo mItem;

                private SimpleDraweeView mImage = ViewUtil.findViewByID(itemView, R.id.simple_drawee_view);
                private TextView mItemId = ViewUtil.findViewByID(itemView, R.id.item_id);
                private TextView mItemMoney = ViewUtil.findViewByID(itemView, R.id.item_money);
                private TextView mItemTime = ViewUtil.findViewByID(itemView, R.id.item_time);

                public SaleItemViewHolder(ViewGroup parent) {
                    super(Content.this.mInflater.inflate(R.layout.hellorf_sale_list_item_view, parent, false));
                }

                @Override
                public void onHolderUpdate(Object data, int position) {
                    mItem = (SaleInfo) data;

                    // A null or empty thumb_url gives a null Uri, which is passed on to ImageUtil
                    // as is.
                    Uri uri = !TextUtils.isEmpty(mItem.thumb_url) ? Uri.parse(mItem.thumb_url) : null;
                    ImageUtil.showImage(mImage, uri, DP_64, DP_64);

                    mItemId.setText("ID: " + mItem.pid);

                    //noinspection deprecation
                    mItemMoney.setText(Html.fromHtml("本次收入: " + "<font color='#ea4335'>" + mItem.sale_income + "</font>" + " 元"));
                    mItemTime.setText("销售时间: " + formatSaleTime());
                }

                private String formatSaleTime() {
                    // Any failure while converting or formatting prints its trace and yields an
                    // empty string, so one bad record does not break binding.
                    try {
                        // sale_time is in seconds
                        Date date = new Date(Long.valueOf(mItem.sale_time) * 1000);
                        return SALE_TIME_FORMAT.format(date);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return "";
                }
            }
        }

        /**
         * Places a one-pixel gap above every item except the first and paints it as a divider.
         */
        private class ItemDecorationImpl extends RecyclerView.ItemDecoration {

            private final int mPadding = DimenUtil.dp2px(20f);
            private final Paint mPaint = new Paint();
            private final int mColorPadding;
            private final int mColorDivider;

            public ItemDecorationImpl() {
                mPaint.setStrokeWidth(1f);
                mColorPadding = ContextCompat.getColor(AppContext.getContext(), R.color.hellorf_color_white);
                mColorDivider = ContextCompat.getColor(AppContext.getContext(), R.color.hellorf_color_gray_line);
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // Skips drawing when there is no adapter or it is empty, or when fewer than two
                // children are laid out, since the loop starts at the second child.
                if (parent == null || parent.getAdapter() == null) {
                    return;
                }

                int itemCount = parent.getAdapter().getItemCount();
                if (itemCount <= 0) {
                    return;
                }

                int childCount = parent.getChildCount();
                if (childCount <= 1) {
                    return;
                }

                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                // Starts at the second visible child, so no line is drawn above the topmost
                // visible view.
                for (int i = 1; i < childCount; i++) {
                    View view = parent.getChildAt(i);
                    int position = parent.getChildAdapterPosition(view);

                    // Every item but the last in the adapter gets a full-width white line with a
                    // grey line inset 20dp on each side, which leaves white margins. The last item
                    // gets a full-width grey line.
                    boolean drawPadding = position != itemCount - 1;
                    // One pixel above the view's top is the gap reserved by getItemOffsets, so the
                    // line is drawn in that space.
                    int top = view.getTop() - 1;

                    if (drawPadding) {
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

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent == null || parent.getAdapter() == null) {
                    return;
                }

                int itemCount = parent.getAdapter().getItemCount();
                if (itemCount <= 0) {
                    return;
                }

                int position = parent.getChildAdapterPosition(view);
                // Adapter position 0 gets no gap, and neither does a view with no adapter
                // position, since that comes back as a negative number.
                if (position <= 0) {
                    return;
                }

                outRect.top = 1;
            }
        }

    }

}
