/*
 * Marker view contract for the main screen, adding nothing to BaseView.
 */
package com.milera.hellorf.module.main;

import com.milera.hellorf.app.BaseView;

public interface MainView extends BaseView {

}
