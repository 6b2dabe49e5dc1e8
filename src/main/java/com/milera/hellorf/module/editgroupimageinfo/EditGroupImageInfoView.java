/*
 * Contract the proxy drives the screen through: the boolean requests open a picker or navigate,
 * and the notify methods ask the view to refresh from the editor.
 */
package com.milera.hellorf.module.editgroupimageinfo;

import com.milera.hellorf.app.BaseView;

public interface EditGroupImageInfoView extends BaseView {
    boolean requestSelectTime(long time);
    boolean requestSelectCover();
    boolean requestSelectAddr();
    boolean requestSelectPictureCategory();
    void notifyEditorChanged();
    void notifyEditorTitleChanged();
    void notifyEditorDescChanged();
    boolean directToEditImageDetailInfoView();
}
