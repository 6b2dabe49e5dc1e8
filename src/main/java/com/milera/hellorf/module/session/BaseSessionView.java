/*
 * Navigation actions a session screen offers its proxy, each returning a boolean that reports
 * whether the navigation happened.
 */
package com.milera.hellorf.module.session;

import com.milera.hellorf.app.BaseView;

public interface BaseSessionView extends BaseView {

    public boolean directToPerfectPassportView(int sessionUserId);

    /**
     * openId and loginType identify a third-party login and are passed on to the next screen.
     */
    public boolean directToSignInAndBindThirdView(String openId, String loginType);

    public boolean directToSignupWithThirdView(String openId, String loginType);

    public boolean directToSigninViewWithRedirect();

    public boolean directToSigninView();

    public boolean directToSignupView();

    public boolean directToForgetView();

    public boolean directToMainView();

    public boolean directToPerfectUserView();

    public boolean directToWaitUserPassView();

    public boolean closeSelf();
}
