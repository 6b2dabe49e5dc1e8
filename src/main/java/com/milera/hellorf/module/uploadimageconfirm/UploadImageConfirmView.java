/*
 * Screen contract through which the confirm proxy fills and trims the selected image grid, reopens
 * the picker and moves on to editing image info.
 */
package com.milera.hellorf.module.uploadimageconfirm;

import com.milera.hellorf.app.BaseView;
import com.milera.hellorf.data.ImageUploadManager;

import java.util.ArrayList;

public interface UploadImageConfirmView extends BaseView {

    void setImagesSelected(ArrayList<ImageUploadManager.Editor.Item> items);
    boolean notifyImagesContentCheckChanged();
    void removeImageItemAtPosition(int position);

    void startRepickImages(String className);
    boolean directToEditGroupImageInfoView();

}
