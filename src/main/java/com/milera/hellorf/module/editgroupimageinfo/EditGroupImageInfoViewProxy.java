/*
 * Presenter between the edit screen and ImageUploadManager's current editor. Clicks come in as
 * request methods, which pass through to the view's pickers. Picker results and text edits come in
 * as on/notify methods, which write the editor and then ask the view to redraw or leave it alone.
 * submit validates the editor before any navigation. Each public method returns without effect
 * while isPrepared() is false or the view is gone.
 */
package com.milera.hellorf.module.editgroupimageinfo;

import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.util.ToastUtil;

public class EditGroupImageInfoViewProxy extends BaseViewProxy<EditGroupImageInfoView> {

    private SessionManager mSessionManager;
    private ImageUploadManager mImageUploadManager;
    public EditGroupImageInfoViewProxy(EditGroupImageInfoView view) {
        super(view);

        // When both managers are already initialized they are fetched here and the proxy is marked
        // prepared at once. Otherwise they are fetched later in onPreDataLoadBackground.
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

    public void requestSelectTime() {
        // This guard keeps the handlers away from the manager fields before preparation has set
        // them.
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        // Passes the stored time so the date dialog opens on it; a time of zero or less opens on
        // today instead.
        view.requestSelectTime(mImageUploadManager.getCurrentEditor().time);
    }

    public void onTimeSelected(long time) {
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        // A date picked as tomorrow carries a future timestamp and is refused with a toast; the
        // editor keeps its old time.
        if (time > System.currentTimeMillis()) {
            ToastUtil.show("拍摄时间不超过当前时间");
            return;
        }
        // A negative time is dropped silently, with no toast and no redraw.
        if (time >= 0) {
            mImageUploadManager.getCurrentEditor().time = time;
            view.notifyEditorChanged();
        }
    }

    public void requestSelectCover() {
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        view.requestSelectCover();
    }

    public void onCoverSelected() {
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        // Nothing is written to the editor here; the redraw picks up the cover path the editor
        // already holds.
        view.notifyEditorChanged();
    }

    public void requestSelectAddr() {
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        view.requestSelectAddr();
    }

    public void onAddrSelected(int id, String name) {
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        // The editor stores the picker's id and name, and the redraw shows its cityName.
        mImageUploadManager.getCurrentEditor().setAddr(id, name);
        view.notifyEditorChanged();
    }

    public void requestSelectPictureCategory() {
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        view.requestSelectPictureCategory();
    }

    public void onPictureCategorySelected(int id, String name) {
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        // Stored the same way as the address, and shown through pictureCategoryName on the redraw.
        mImageUploadManager.getCurrentEditor().setPictureCategory(id, name);
        view.notifyEditorChanged();
    }

    public void notifyTitleEditorChanged(String text) {
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        mImageUploadManager.getCurrentEditor().title = text;
        // Calls notifyEditorTitleChanged rather than notifyEditorChanged, so the EditText being
        // typed in is not overwritten.
        view.notifyEditorTitleChanged();
    }

    public void notifyDescEditorChanged(String text) {
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        mImageUploadManager.getCurrentEditor().desc = text;
        view.notifyEditorDescChanged();
    }

    public void submit() {
        if (!isPrepared()) {
            return;
        }
        EditGroupImageInfoView view = getView();
        if (view == null) {
            return;
        }
        ImageUploadManager.Editor editor = mImageUploadManager.getCurrentEditor();
        try {
            // On failure the exception message is shown as a toast and the user stays on this
            // screen.
            editor.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getLocalizedMessage());
            return;
        }

        // Validation passed, so the view may open the image detail screen.
        view.directToEditImageDetailInfoView();
    }
}
