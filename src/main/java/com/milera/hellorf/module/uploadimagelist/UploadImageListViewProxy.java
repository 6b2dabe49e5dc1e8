/*
 * Presenter for the upload list: it obtains the session and image-upload managers and, once
 * prepared, loads all upload records into the view. startNewImageUpload opens a new editor and
 * asks the view to launch the picker; onStartUploadImagesSelected stores the chosen images and
 * asks the view to open the confirm screen. Both do nothing before preparation or without a view.
 */
package com.milera.hellorf.module.uploadimagelist;

import com.okandroid.boot.thread.Threads;
import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.data.SessionManager;

import java.util.ArrayList;

public class UploadImageListViewProxy extends BaseViewProxy<UploadImageListView> {

    private SessionManager mSessionManager;
    private ImageUploadManager mImageUploadManager;

    public UploadImageListViewProxy(UploadImageListView view) {
        super(view);

        // With both managers already initialized they are taken at once and pre-data is marked
        // prepared; otherwise onPreDataLoadBackground takes the same instances.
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

    @Override
    public void onPrepared() {
        super.onPrepared();

        mImageUploadManager.getImageUploadEngine().queryAll(new ImageUploadManager.ImageUploadEngine.QueryAllCallback() {
            @Override
            public void onQueryCallback(final ArrayList<ImageUploadManager.ImageUploadInfo> data) {
                // The answer is posted to the UI thread; a view that is gone by then gets nothing.
                Threads.postUi(new Runnable() {
                    @Override
                    public void run() {
                        UploadImageListView view = getView();
                        if (view == null) {
                            return;
                        }
                        view.showUploadImageList(data);
                    }
                });
            }
        });
    }

    public void startNewImageUpload() {
        if (!isPrepared()) {
            return;
        }
        UploadImageListView view = getView();
        if (view == null) {
            return;
        }
        // A fresh editor is opened before the picker, which receives the ImagePickerImpl class
        // name.
        mImageUploadManager.newEditor();
        view.startSelectUploadImages(ImageUploadManager.ImagePickerImpl.class.getName());
    }

    public void onStartUploadImagesSelected(ArrayList<String> uploadImages) {
        if (!isPrepared()) {
            return;
        }
        UploadImageListView view = getView();
        if (view == null) {
            return;
        }
        // The selection is stored before the confirm screen is opened.
        mImageUploadManager.setSelectedUploadImages(uploadImages);
        view.directToImageConfirmView();
    }
}
