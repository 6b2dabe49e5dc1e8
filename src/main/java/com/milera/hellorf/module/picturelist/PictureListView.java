/*
 * Declares the calls made on the picture list screen: forcing a first-page refresh, showing the
 * chosen status filter, a query failure, or one page of results.
 */
package com.milera.hellorf.module.picturelist;

import android.support.annotation.NonNull;

import com.milera.hellorf.app.BaseView;
import com.milera.hellorf.data.api.entity.PagePictureResult;
import com.milera.hellorf.data.api.entity.PictureStatus;

public interface PictureListView extends BaseView {
    boolean forceRefreshLoad();

    void showQueryStatus(PictureStatus pictureQueryStatus);

    void showPictureQueryError();

    void showPictureQueryResult(int page, @NonNull PagePictureResult pagePictureResult);
}
