/*
 * Callbacks the proxy uses either to end the picker with a leaf selection or to open a deeper
 * level for a category that has children.
 */
package com.milera.hellorf.module.simplepicker;

import com.milera.hellorf.app.BaseView;
import com.milera.hellorf.data.api.entity.SimpleCategory;

public interface SimplePickerView extends BaseView {
    /**
     * 通知页面结束并返回结果
     */
    void finishWithSelected(SimpleCategory selected);

    /**
     * 通知页面跳转
     */
    void showNext(SimpleCategory next);
}
