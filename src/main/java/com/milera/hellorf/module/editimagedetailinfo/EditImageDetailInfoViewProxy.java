/*
 * Validates the upload editor and queues it for upload when the user submits. The constructor
 * takes the session and upload managers at once when both are initialized and marks pre-data as
 * prepared; otherwise onPreDataLoadBackground fetches them later.
 */
package com.milera.hellorf.module.editimagedetailinfo;

import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.util.ToastUtil;

public class EditImageDetailInfoViewProxy extends BaseViewProxy<EditImageDetailInfoView> {
    private SessionManager mSessionManager;
    private ImageUploadManager mImageUploadManager;

    public EditImageDetailInfoViewProxy(EditImageDetailInfoView view) {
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

    public void submit() {
        if (!isPrepared()) {
            return;
        }

        EditImageDetailInfoView view = getView();
        if (view == null) {
            return;
        }

        ImageUploadManager.Editor editor = mImageUploadManager.getCurrentEditor().copy();

        // A validation error is shown as a toast with its localized message and stops the submit.
        try {
            editor.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getLocalizedMessage());
            return;
        }

        // The current editor is cleared and the screen closed only when the upload is accepted; a
        // false result leaves both as they are.
        if (mImageUploadManager.enqueueNewUpload(editor)) {
            mImageUploadManager.clearCurrentEditor();
            view.closeWithExit();
        }
    }

}
