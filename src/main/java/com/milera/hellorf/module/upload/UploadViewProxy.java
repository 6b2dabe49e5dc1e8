/*
 * Presenter for the upload entry screen that drives ImageUploadManager from user actions. It needs
 * SessionManager and ImageUploadManager before acting: when both are already initialised, the
 * constructor takes them at once and marks the pre-data prepared, and otherwise
 * onPreDataLoadBackground fetches them. Starting an upload opens a new editor and then asks the
 * view to pick images. The picked paths are stored in the manager before the view moves on to the
 * confirm screen.
 */
package com.milera.hellorf.module.upload;

import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.data.SessionManager;

import java.util.ArrayList;

public class UploadViewProxy extends BaseViewProxy<UploadView> {
    private SessionManager mSessionManager;
    private ImageUploadManager mImageUploadManager;

    public UploadViewProxy(UploadView view) {
        super(view);

        if (SessionManager.isInit() && ImageUploadManager.hasInit()) {
            mSessionManager = SessionManager.getInstance();
            mImageUploadManager = ImageUploadManager.getInstance();

            setPreDataPrepared(true);
        }
    }

    @Override
    protected void onPreDataLoadBackground() {
        mSessionManager = SessionManager.getInstance();

        mImageUploadManager = ImageUploadManager.getInstance();
    }

    public void startNewImageUpload() {
        // Until the proxy is prepared the manager fields may still be null, so the action is
        // dropped.
        if (!isPrepared()) {
            return;
        }
        UploadView view = getView();
        if (view == null) {
            return;
        }

        // The editor is created before the picker opens, ahead of setSelectedUploadImages storing
        // the pick result.
        mImageUploadManager.newEditor();
        view.startSelectUploadImages(ImageUploadManager.ImagePickerImpl.class.getName());
    }

    public void onStartUploadImagesSelected(ArrayList<String> images) {
        if (!isPrepared()) {
            return;
        }
        UploadView view = getView();
        if (view == null) {
            return;
        }

        mImageUploadManager.setSelectedUploadImages(images);
        view.directToImageConfirmView();
    }
}
