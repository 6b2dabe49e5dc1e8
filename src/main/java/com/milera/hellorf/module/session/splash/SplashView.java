/*
 * Navigation actions SplashViewProxy drives on its view: open one of four screens, or close the
 * splash.
 */
package com.milera.hellorf.module.session.splash;

import com.milera.hellorf.app.BaseView;

public interface SplashView extends BaseView {

    boolean directToSigninView();

    boolean directToMainView();

    boolean directToPerfectUserView();

    boolean directToWaitUserPassView();

    boolean closeSelf();
}
