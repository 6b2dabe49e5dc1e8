/*
 * Keeps a sale-list query date range and pages through the matching sales from the API service,
 * showing results and errors on the SaleListView. The range starts as the month up to the load
 * moment, and every accepted change to it shows the new dates and asks the view to refresh. Each
 * query range gets its own DataLoader, which fixes the formatted dates and user id when it is
 * built. The proxy keeps only the current loader in mCurrentDataLoader, and a loader's callbacks
 * drop their results once a newer loader or close() has replaced it. DataLoader reads
 * mSessionManager and mHellorfApiService, which onPreDataLoadBackground sets.
 */
package com.milera.hellorf.module.salelist;

import com.okandroid.boot.lang.Available;
import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.PageSaleResult;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.util.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SaleListViewProxy extends BaseViewProxy<SaleListView> {

    /**
     * Formats epoch millis as day-only text in the device locale; the same text is shown to the
     * user and sent as the query parameters.
     */
    private final SimpleDateFormat QUERY_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private HellorfApiService mHellorfApiService;

    private SessionManager mSessionManager;

    /**
     * Default range captured once in onPreDataLoadBackground; the default end also caps any end
     * the user later selects.
     */
    private long mQueryTimeStartDefault;
    private long mQueryTimeEndDefault;

    /**
     * Current range, changed only by onQueryStartSelect and onQueryEndSelect after validation.
     */
    private long mQueryTimeStart;
    private long mQueryTimeEnd;

    public SaleListViewProxy(SaleListView view) {
        super(view);
    }

    @Override
    protected void onPreDataLoadBackground() {
        mSessionManager = SessionManager.getInstance();
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        mQueryTimeEndDefault = calendar.getTimeInMillis();
        // Calendar.add clamps the day of month, so a load on 31 March gives a default start on the
        // last day of February.
        calendar.add(Calendar.MONTH, -1);
        mQueryTimeStartDefault = calendar.getTimeInMillis();

        mQueryTimeStart = mQueryTimeStartDefault;
        mQueryTimeEnd = mQueryTimeEndDefault;
    }

    @Override
    public void onPrepared() {
        super.onPrepared();

        // Both guards make this a no-op when preparation did not finish or the view is gone.
        if(! isPrepared()) {
            return;
        }

        SaleListView saleListView = getView();
        if(saleListView == null) {
            return;
        }

        showQueryTime();
        saleListView.forceRefreshLoad();
    }

    /**
     * Returns true only when the start is accepted; a start equal to or after the current end is
     * rejected with a toast, and there is no lower bound.
     */
    public boolean onQueryStartSelect(long timeStart) {

        if(! isPrepared()) {
            return false;
        }

        SaleListView saleListView = getView();
        if(saleListView == null) {
            return false;
        }

        if(timeStart >= mQueryTimeEnd) {
            ToastUtil.show("查询起始时间必须小于结束时间");
            return false;
        }

        mQueryTimeStart = timeStart;

        showQueryTime();
        saleListView.forceRefreshLoad();
        return true;
    }

    public boolean onQueryEndSelect(long timeEnd) {
        if(! isPrepared()) {
            return false;
        }

        SaleListView saleListView = getView();
        if(saleListView == null) {
            return false;
        }

        // The end must be strictly after the start and no later than the instant captured as the
        // default end.
        if(timeEnd <= mQueryTimeStart) {
            ToastUtil.show("查询结束时间必须大于起始时间");
            return false;
        }

        if(timeEnd > mQueryTimeEndDefault) {
            ToastUtil.show("查询结束时间不能大于今天");
            return false;
        }

        mQueryTimeEnd = timeEnd;
        showQueryTime();
        saleListView.forceRefreshLoad();
        return true;
    }

    public long getQueryTimeStart() {
        return mQueryTimeStart;
    }

    public long getQueryTimeEnd() {
        return mQueryTimeEnd;
    }

    /**
     * Shows the current range as two yyyy-MM-dd strings, or does nothing if not prepared or the
     * view is gone.
     */
    private void showQueryTime() {
        if(! isPrepared()) {
            return;
        }

        SaleListView saleListView = getView();
        if(saleListView == null) {
            return;
        }

        saleListView.showQueryTime(
                QUERY_TIME_FORMAT.format(new Date(mQueryTimeStart)),
                QUERY_TIME_FORMAT.format(new Date(mQueryTimeEnd)));
    }

    /**
     * One loader per query range; later range changes on the proxy do not affect its pages.
     * mLastPageNo stays -1 until a page has loaded.
     */
    private class DataLoader implements Available {
        private final long mTimeStart;
        private final long mTimeEnd;
        private final String mTimeStartString;
        private final String mTimeEndString;
        private final int mUid;

        private int mLastPageNo = -1;

        private DataLoader(long timeStart, long timeEnd) {
            mTimeStart = timeStart;
            mTimeEnd = timeEnd;

            mTimeStartString = QUERY_TIME_FORMAT.format(new Date(mTimeStart));
            mTimeEndString = QUERY_TIME_FORMAT.format(new Date(mTimeEnd));

            // Needs mSessionManager to be set already, so loaders can only be built after
            // onPreDataLoadBackground.
            mUid = mSessionManager.getSessionUserId();
        }

        public void queryFirstPage() {
            queryPage(1);
        }

        /**
         * With no page loaded yet this falls back to page 1; otherwise it asks for the page after
         * the last one that loaded, so a failed page is asked for again.
         */
        public void queryNextPage() {
            if(mLastPageNo == -1) {
                queryPage(1);
            } else {
                queryPage(mLastPageNo + 1);
            }
        }

        private void queryPage(final int pageNo) {

            if(pageNo < 1) {
                new IllegalArgumentException("page no start from 1").printStackTrace();
                return;
            }

            // Requests 20 sales per page with the network call on the io scheduler and callbacks
            // on the Android main thread; each request is handed to replaceDefaultSubscription.
            replaceDefaultSubscription(mHellorfApiService
                    .getSaleList(
                            mUid,
                            mTimeStartString,
                            mTimeEndString,
                            20,
                            pageNo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ApiResponse<PageSaleResult>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            SaleListView saleListView = getView();
                            // Drops the error if the view is gone or this loader is no longer
                            // current.
                            if(saleListView == null || !isAvailable()) {
                                return;
                            }

                            ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                            saleListView.showSaleQueryError();
                        }

                        @Override
                        public void onNext(ApiResponse<PageSaleResult> pageSaleResultApiResponse) {
                            SaleListView saleListView = getView();
                            // Drops the result if the view is gone or a newer loader, or close(),
                            // has replaced this one.
                            if(saleListView == null || !isAvailable()) {
                                return;
                            }

                            // In RxJava 1, an exception thrown here by subscribe()'s wrapping
                            // subscriber is sent to onError, which shows its message.
                            pageSaleResultApiResponse.validateOrThrow();

                            PageSaleResult pageSaleResult = pageSaleResultApiResponse.data;
                            // A missing body or list becomes empty, so the view always gets a
                            // non-null list.
                            if(pageSaleResult == null) {
                                pageSaleResult = new PageSaleResult();
                            }
                            if(pageSaleResult.list == null) {
                                pageSaleResult.list = new ArrayList<>();
                            }

                            // Set only after validation, so a failed page does not advance paging.
                            mLastPageNo = pageNo;

                            saleListView.showSaleQueryResult(pageNo, pageSaleResult);
                        }
                    }));

        }

        @Override
        public boolean isAvailable() {
            // A loader counts as live only while it is the proxy's current one.
            return mCurrentDataLoader == this;
        }
    }

    private DataLoader mCurrentDataLoader;

    /**
     * Starts a fresh loader from the current range; replacing the old one makes its pending
     * callbacks drop their results.
     */
    public boolean queryFirstPage() {
        mCurrentDataLoader = new DataLoader(mQueryTimeStart, mQueryTimeEnd);
        mCurrentDataLoader.queryFirstPage();
        return true;
    }

    /**
     * Returns false when no first-page query has been made yet.
     */
    public boolean queryNextPage() {
        if(mCurrentDataLoader == null) {
            return false;
        }

        mCurrentDataLoader.queryNextPage();
        return true;
    }

    /**
     * With no page loaded it restarts from page 1; otherwise it asks for the page after the last
     * loaded one, which is the page that failed.
     */
    public boolean reload() {
        if(mCurrentDataLoader == null || mCurrentDataLoader.mLastPageNo == -1) {
            return queryFirstPage();
        } else {
            return queryNextPage();
        }
    }

    @Override
    public void close() throws IOException {
        // Clearing the loader makes any in-flight callback see isAvailable() as false.
        mCurrentDataLoader = null;
        super.close();
    }
}
