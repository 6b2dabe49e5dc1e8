/*
 * Screen contract for opening the upload image picker and the image confirmation screen.
 */
package com.milera.hellorf.module.upload;

import com.milera.hellorf.app.BaseView;

public interface UploadView extends BaseView {

    void startSelectUploadImages(String className);
    boolean directToImageConfirmView();

}
