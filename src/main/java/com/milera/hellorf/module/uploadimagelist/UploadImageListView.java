/*
 * Screen operations the upload list proxy calls: launch the image picker, open the confirm screen,
 * and show upload records.
 */
package com.milera.hellorf.module.uploadimagelist;

import com.milera.hellorf.app.BaseView;
import com.milera.hellorf.data.ImageUploadManager;

import java.util.ArrayList;

public interface UploadImageListView extends BaseView {

    void startSelectUploadImages(String imagePickerClass);

    boolean directToImageConfirmView();

    void showUploadImageList(ArrayList<ImageUploadManager.ImageUploadInfo> data);
}
