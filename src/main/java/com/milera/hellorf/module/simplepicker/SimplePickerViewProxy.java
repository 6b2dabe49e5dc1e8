package com.milera.hellorf.module.simplepicker;

import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.CityCategoryManager;
import com.milera.hellorf.data.api.entity.SimpleCategory;

/**
 * Routes list taps for SimplePickerViewFragment: a category with children opens the next level,
 * and any other category finishes the picker. Readiness depends only on CityCategoryManager, which
 * is fetched at once when already initialized and otherwise during the background preload.
 */
public class SimplePickerViewProxy extends BaseViewProxy<SimplePickerView> {
    public SimplePickerViewProxy(SimplePickerView view) {
        super(view);

        // 若单例已经初始化, 则直接获取数据, 不需要再在子线程中获取数据
        if (CityCategoryManager.hasInit()) {
            CityCategoryManager.getInstance();
            setPreDataPrepared(true);
        }
    }

    @Override
    protected void onPreDataLoadBackground() {
        CityCategoryManager.getInstance();
    }

    //==============================================================================================
    public void onItemSelected(SimpleCategory selected) {
        // Taps that arrive before the preload data is prepared are dropped.
        if (!isPrepared()) {
            return;
        }
        SimplePickerView view = getView();
        if (view == null) {
            return;
        }

        // A null or empty children list counts as a leaf, so that item is returned as the result.
        if (selected.children != null && selected.children.size() > 0) {
            view.showNext(selected);
        } else {
            view.finishWithSelected(selected);
        }
    }

}
