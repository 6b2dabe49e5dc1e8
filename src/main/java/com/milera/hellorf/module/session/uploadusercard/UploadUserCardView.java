package com.milera.hellorf.module.session.uploadusercard;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.milera.hellorf.module.session.BaseSessionView;

/**
 * View contract for the card-upload screen: show the front and back card images from nullable
 * Uris.
 */
public interface UploadUserCardView extends BaseSessionView {

    void showFrontCard(@Nullable Uri uri);

    void showBackCard(@Nullable Uri uri);
}
