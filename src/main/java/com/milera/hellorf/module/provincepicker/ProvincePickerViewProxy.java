/*
 * Connects the picker view to ProvinceManager and passes the selected province back to the view.
 */
package com.milera.hellorf.module.provincepicker;

import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ProvinceManager;
import com.milera.hellorf.data.api.entity.Province;

public class ProvincePickerViewProxy extends BaseViewProxy<ProvincePickerView> {

    private ProvinceManager mProvinceManager;

    public ProvincePickerViewProxy(ProvincePickerView view) {
        super(view);
        // If the manager already exists, take it now and mark pre-data prepared. Otherwise
        // onPreDataLoadBackground fetches it, and its first construction reads storage there.
        if(ProvinceManager.hasInit()) {
            mProvinceManager = ProvinceManager.getInstance();
            setPreDataPrepared(true);
        }
    }

    @Override
    protected void onPreDataLoadBackground() {
        mProvinceManager = ProvinceManager.getInstance();
    }

    public void onProvinceItemSelected(Province item) {
        // Taps before preparation finishes are ignored.
        if(isPrepared()) {
            ProvincePickerView view = getView();
            if (view != null) {
                view.finishWithProvince(item);
            }
        }
    }
}
