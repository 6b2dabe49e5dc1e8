/*
 * Callback the picker's proxy uses to return the selected province.
 */
package com.milera.hellorf.module.provincepicker;

import com.milera.hellorf.app.BaseView;
import com.milera.hellorf.data.api.entity.Province;

public interface ProvincePickerView extends BaseView {

    void finishWithProvince(Province province);

}
