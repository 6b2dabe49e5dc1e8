/*
 * Contract for views that can show and hide a loading indicator.
 */
package com.milera.hellorf.app;

public interface BaseView {

    void showLoadingView();

    void hideLoadingView();
}
