/*
 * Stores the user's cover choice on the shared ImageUploadManager editor and tells the view to
 * finish, once the session and upload managers are available.
 */
package com.milera.hellorf.module.uploadimagecoverpicker;

import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.util.ToastUtil;

public class UploadImageCoverPickerViewProxy extends BaseViewProxy<UploadImageCoverPickerView> {

    private SessionManager mSessionManager;
    private ImageUploadManager mImageUploadManager;

    public UploadImageCoverPickerViewProxy(UploadImageCoverPickerView view) {
        super(view);

        // When both singletons are already initialized, the fields are set here and pre-data is
        // marked done; otherwise onPreDataLoadBackground assigns them later.
        if (!SessionManager.isInit() || !ImageUploadManager.hasInit()) {
            return;
        }
        mSessionManager = SessionManager.getInstance();
        mImageUploadManager = ImageUploadManager.getInstance();
        setPreDataPrepared(true);
    }

    @Override
    protected void onPreDataLoadBackground() {
        mSessionManager = SessionManager.getInstance();
        mImageUploadManager = ImageUploadManager.getInstance();
    }

    public void submit(ImageUploadManager.Editor.Item selectedItem) {
        if (!isPrepared()) {
            return;
        }

        UploadImageCoverPickerView view = getView();
        if (view == null) {
            return;
        }

        // A null choice shows a toast and leaves the screen open; otherwise the item becomes
        // getCurrentEditor()'s coverItem before the view finishes.
        if (selectedItem == null) {
            ToastUtil.show("请选择一张封面图");
            return;
        }
        
        mImageUploadManager.getCurrentEditor().coverItem = selectedItem;
        view.finishSelect();
    }
}
