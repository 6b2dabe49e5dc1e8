/*
 * Connects a PictureListView to the picture API and feeds it paged results. During background
 * preparation it fetches the user's picture statuses synchronously, puts a synthetic "all" entry
 * in front of them and makes that entry the first filter. Once prepared, it shows the filter on
 * the view and asks the view to refresh. Paging is handled by an inner loader that is bound to one
 * filter and one user id. Each first-page query creates a fresh loader, and a loader's callbacks
 * reach the view only while it is still the current one.
 */
package com.milera.hellorf.module.picturelist;

import android.support.annotation.NonNull;

import com.okandroid.boot.lang.Available;
import com.okandroid.boot.rx.SubscriptionHolder;
import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.PagePictureResult;
import com.milera.hellorf.data.api.entity.PictureStatus;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PictureListViewProxy extends BaseViewProxy<PictureListView> {

    private SessionManager mSessionManager;
    private HellorfApiService mHellorfApiService;
    /**
     * Current filter. It starts as the synthetic "all" entry at index 0; a null value or a
     * negative status selects the unfiltered endpoint.
     */
    private PictureStatus mQueryStatus;
    /**
     * Only this loader's results are delivered. Replacing or clearing it turns the callbacks of
     * older loaders into no-ops through isAvailable.
     */
    private DataLoader mCurrentDataLoader;
    private PictureListStatus mPictureListStatus;

    public PictureListViewProxy(@NonNull PictureListView view) {
        super(view);
    }

    @Override
    protected void onPreDataLoadBackground() {
        mSessionManager = SessionManager.getInstance();
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
        mPictureListStatus = new PictureListStatus();
        // Seeds the list with just the "all" entry, so index 0 exists even if the blocking request
        // below fails.
        mPictureListStatus.updatePictureStatuses(null);
        // Immediate schedulers plus toBlocking run the request on the calling thread and wait for
        // it, so mQueryStatus below is read only after the response or the error. Errors are only
        // printed and the seeded list stays.
        mHellorfApiService.getPictureListStatus(mSessionManager.getSessionUserId())
                .observeOn(Schedulers.immediate())
                .subscribeOn(Schedulers.immediate())
                .toBlocking()
                .subscribe(new Subscriber<ApiResponse<List<PictureStatus>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ApiResponse<List<PictureStatus>> apiResponse) {
                        try {
                            // A response rejected by validateOrThrow is caught here and passed to
                            // onError, which only logs it, so the seeded list is kept.
                            apiResponse.validateOrThrow();
                            mPictureListStatus.updatePictureStatuses(apiResponse.data);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            onError(e);
                        }
                    }
                });
        // Index 0 is always the synthetic "all" entry with status -1, because
        // updatePictureStatuses inserts it first.
        mQueryStatus = mPictureListStatus.pictureStatuses.get(0);
    }

    public PictureListStatus getPictureListStatus() {
        return mPictureListStatus;
    }

    /**
     * Finds a display name by a linear search of status codes. It returns null when no list is
     * built or no entry matches; for example, -1 returns the "all" label.
     */
    public String getStatusHumanText(int status) {
        List<PictureStatus> pictureStatuses = mPictureListStatus != null ? mPictureListStatus.pictureStatuses : null;
        if (pictureStatuses == null) {
            return null;
        }
        for (PictureStatus pictureStatus : pictureStatuses) {
            if (pictureStatus.status == status) {
                return pictureStatus.name;
            }
        }
        return null;
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        // Does nothing unless the base class reports the proxy as prepared and a view is still
        // attached.
        if (!isPrepared()) {
            return;
        }
        final PictureListView view = getView();
        if (view == null) {
            return;
        }
        showQueryStatus();
        view.forceRefreshLoad();
    }

    /**
     * Returns false and keeps the old filter when the proxy is not prepared or the view is gone.
     * Otherwise it stores the new filter, shows it and forces the view to reload.
     */
    public boolean onQueryStatusSelect(PictureStatus pictureStatus) {
        if (!isPrepared()) {
            return false;
        }
        final PictureListView view = getView();
        if (view == null) {
            return false;
        }
        mQueryStatus = pictureStatus;
        showQueryStatus();
        view.forceRefreshLoad();
        return true;
    }

    private void showQueryStatus() {
        if (!isPrepared()) {
            return;
        }
        final PictureListView view = getView();
        if (view == null) {
            return;
        }
        view.showQueryStatus(mQueryStatus);
    }

    /**
     * Always builds a new loader for the current filter, which makes any earlier loader
     * unavailable, so its late responses are dropped.
     */
    public boolean queryFirstPage() {
        mCurrentDataLoader = new DataLoader(mQueryStatus);
        mCurrentDataLoader.queryFirstPage();
        return true;
    }

    /**
     * Returns false when no first-page query has been made yet.
     */
    public boolean queryNextPage() {
        if (mCurrentDataLoader == null) {
            return false;
        }
        mCurrentDataLoader.queryNextPage();
        return true;
    }

    /**
     * Retries from where loading stopped. If no page has loaded yet (mLastPageNo is -1) it
     * restarts at page 1; otherwise it asks for the page after the last success, for example page
     * 4 after page 3 loaded.
     */
    public boolean reload() {
        if (mCurrentDataLoader == null || mCurrentDataLoader.mLastPageNo == -1) {
            return queryFirstPage();
        } else {
            return queryNextPage();
        }
    }

    @Override
    public void close() throws IOException {
        // Clearing the loader makes every pending callback see isAvailable() as false and leave
        // the view alone.
        mCurrentDataLoader = null;
        super.close();
    }

    /**
     * Captures the filter and the user id when it is created, so a later filter change does not
     * affect pages it is still fetching.
     */
    private class DataLoader implements Available {

        private final PictureStatus mQueryStatus;
        private final int mUid;
        /**
         * Stays -1 until a page is delivered and is set only in onNext. A failed request leaves it
         * unchanged, so a retry asks for the same page again.
         */
        private int mLastPageNo = -1;

        private DataLoader(PictureStatus pictureStatus) {
            super();
            mQueryStatus = pictureStatus;
            mUid = mSessionManager.getSessionUserId();
        }

        public void queryFirstPage() {
            queryPage(1);
        }

        public void queryNextPage() {
            if (mLastPageNo == -1) {
                queryPage(1);
            } else {
                queryPage(mLastPageNo + 1);
            }
        }

        /**
         * Page numbers start at 1 and each page holds 20 items. A null filter or a negative
         * status, as in the "all" entry, uses the unfiltered endpoint.
         */
        private void queryPage(final int pageNo) {
            if (pageNo < 1) {
                new IllegalArgumentException("page no start from 1").printStackTrace();
                return;
            }
            if (mQueryStatus == null || mQueryStatus.status < 0) {
                // The request runs on io threads and its callbacks run on the main thread, where
                // the view is updated.
                replaceDefaultSubscription(mHellorfApiService.getPictureListAll(mUid, 20, pageNo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ApiResponse<PagePictureResult>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                PictureListView view = getView();
                                // Skips the toast and the error state when the view is gone or
                                // when a newer loader, or close, has replaced this one.
                                if (view == null || !isAvailable()) {
                                    return;
                                }
                                ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                                view.showPictureQueryError();
                            }

                            @Override
                            public void onNext(ApiResponse<PagePictureResult> pagePictureResultApiResponse) {
                                PictureListView view = getView();
                                if (view == null || !isAvailable()) {
                                    return;
                                }
                                // Throwing here inside onNext makes RxJava deliver the failure to
                                // onError, so the error is shown and mLastPageNo stays unchanged.
                                pagePictureResultApiResponse.validateOrThrow();
                                PagePictureResult pagePictureResult = pagePictureResultApiResponse.data;
                                // Replaces null data or a null list with empty ones, so
                                // showPictureQueryResult always receives a non-null page and list.
                                if (pagePictureResult == null) {
                                    pagePictureResult = new PagePictureResult();
                                }
                                if (pagePictureResult.list == null) {
                                    pagePictureResult.list = new ArrayList<>();
                                }
                                mLastPageNo = pageNo;
                                view.showPictureQueryResult(pageNo, pagePictureResult);
                            }
                        }));
            } else {
                // Same flow as the unfiltered branch, but the request is filtered by the selected
                // status code.
                replaceDefaultSubscription(mHellorfApiService.getPictureListByStatus(mUid, 20, pageNo, mQueryStatus.status)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ApiResponse<PagePictureResult>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                PictureListView view = getView();
                                if (view == null || !isAvailable()) {
                                    return;
                                }
                                ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                                view.showPictureQueryError();
                            }

                            @Override
                            public void onNext(ApiResponse<PagePictureResult> pagePictureResultApiResponse) {
                                PictureListView view = getView();
                                if (view == null || !isAvailable()) {
                                    return;
                                }
                                pagePictureResultApiResponse.validateOrThrow();
                                PagePictureResult pagePictureResult = pagePictureResultApiResponse.data;
                                if (pagePictureResult == null) {
                                    pagePictureResult = new PagePictureResult();
                                }
                                if (pagePictureResult.list == null) {
                                    pagePictureResult.list = new ArrayList<>();
                                }
                                mLastPageNo = pageNo;
                                view.showPictureQueryResult(pageNo, pagePictureResult);
                            }
                        }));
            }
        }

        @Override
        public boolean isAvailable() {
            // Identity check against the outer field: true only while this loader is still the
            // current one.
            return mCurrentDataLoader == this;
        }
    }

    /**
     * Holds the statuses offered as filter choices, always led by a synthetic "all" entry.
     */
    public class PictureListStatus {

        public List<PictureStatus> pictureStatuses;
        private SubscriptionHolder mStatusSyncHolder = new SubscriptionHolder();

        /**
         * Asynchronous counterpart of the blocking fetch in onPreDataLoadBackground. The result is
         * applied on the main thread and failures are only logged.
         */
        public void updateSync() {
            mStatusSyncHolder.setSubscription(mHellorfApiService.getPictureListStatus(mSessionManager.getSessionUserId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ApiResponse<List<PictureStatus>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(ApiResponse<List<PictureStatus>> listApiResponse) {
                            // There is no try/catch here, so a rejected response is passed to
                            // onError, which just prints it.
                            listApiResponse.validateOrThrow();
                            mPictureListStatus.updatePictureStatuses(listApiResponse.data);
                        }
                    }));
        }

        /**
         * Builds a new list and assigns it at the end instead of editing the existing one.
         */
        public synchronized void updatePictureStatuses(List<PictureStatus> pictureStatuses) {
            List<PictureStatus> allPictureStatusList = new ArrayList<>();

            PictureStatus allStatus =  new PictureStatus();
            allStatus.status = -1;
            allStatus.name = "全部图片";
            // A count of -1 means no statuses were supplied. Otherwise the count is their sum; for
            // example, counts of 3, 5 and 2 give 10.
            allStatus.num = -1;
            allPictureStatusList.add(allStatus);

            if (pictureStatuses != null && pictureStatuses.size() > 0) {
                allStatus.num = 0;
                for (PictureStatus pictureStatus : pictureStatuses) {
                    allStatus.num += pictureStatus.num;
                }
                allPictureStatusList.addAll(pictureStatuses);
            }
            this.pictureStatuses = allPictureStatusList;
        }
    }
}
