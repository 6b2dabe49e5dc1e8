/*
 * Callbacks that a sale list screen implements, so it can be told to reload, to show the queried
 * time range, and to render one page of sale results or a query error.
 */
package com.milera.hellorf.module.salelist;

import android.support.annotation.NonNull;

import com.milera.hellorf.app.BaseView;
import com.milera.hellorf.data.api.entity.PageSaleResult;

public interface SaleListView extends BaseView {

    boolean forceRefreshLoad();

    void showQueryTime(String startTime, String endTime);

    void showSaleQueryResult(int pageNo, @NonNull PageSaleResult pageSaleResult);

    void showSaleQueryError();
}
