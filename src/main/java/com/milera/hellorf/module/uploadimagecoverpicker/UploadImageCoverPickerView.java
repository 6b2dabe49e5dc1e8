/*
 * Callback the cover picker proxy uses to close the screen after a cover is stored.
 */
package com.milera.hellorf.module.uploadimagecoverpicker;

import com.milera.hellorf.app.BaseView;

public interface UploadImageCoverPickerView extends BaseView {
    void finishSelect();
}
