/*
 * Implements every BaseSessionView navigation by starting the matching activity from the
 * fragment's host activity, or by finishing that activity for closeSelf. Each method checks the
 * fragment's own availability first and then the host activity through AvailableUtil, returning
 * false without navigating if either check fails. The current activity is not finished when
 * another one starts; only closeSelf ends it.
 */
package com.milera.hellorf.module.session;

import android.app.Activity;

import com.okandroid.boot.util.AvailableUtil;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.module.session.forget.ForgetActivity;
import com.milera.hellorf.module.session.perfectpassport.PerfectPassportActivity;
import com.milera.hellorf.module.session.perfectuser.PerfectUserActivity;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.module.session.signinandbind.SigninAndBindActivity;
import com.milera.hellorf.module.session.signup.SignupActivity;
import com.milera.hellorf.module.session.signupwiththird.SignupWithThirdActivity;
import com.milera.hellorf.module.session.waituserpass.WaitUserPassActivity;

public abstract class BaseSessionViewFragment extends BaseFragment implements BaseSessionView {

    /**
     * Opens the perfect-passport screen for the given session user id, which goes into the start
     * intent.
     */
    @Override
    public boolean directToPerfectPassportView(int sessionUserId) {
        if(!isAvailable()) {
            return false;
        }

        // getActivity() can be null or finishing once the fragment is detached, hence the second
        // availability check.
        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(PerfectPassportActivity.startIntent(activity, sessionUserId));
        return true;
    }

    @Override
    public boolean directToSignInAndBindThirdView(String openId, String loginType) {
        if(!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(SigninAndBindActivity.startIntent(activity, openId, loginType));
        return true;
    }

    @Override
    public boolean directToSignupWithThirdView(String openId, String loginType) {
        if(!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(SignupWithThirdActivity.startIntent(activity, openId, loginType));
        return true;
    }

    @Override
    public boolean directToSigninViewWithRedirect() {
        if(!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(SigninActivity.startIntentWithRedirect(activity));
        return true;
    }

    @Override
    public boolean directToSigninView() {
        if(!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(SigninActivity.startIntent(activity));
        return true;
    }

    @Override
    public boolean directToSignupView() {
        if(!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(SignupActivity.startIntent(activity));
        return true;
    }

    @Override
    public boolean directToForgetView() {
        if(!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(ForgetActivity.startIntent(activity));
        return true;
    }

    @Override
    public boolean directToMainView() {
        if(!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(MainActivity.startIntent(activity));
        return true;
    }

    @Override
    public boolean directToPerfectUserView() {
        if(!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(PerfectUserActivity.startIntent(activity));
        return true;
    }

    @Override
    public boolean directToWaitUserPassView() {
        if(!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.startActivity(WaitUserPassActivity.startIntent(activity));
        return true;
    }

    @Override
    public boolean closeSelf() {
        if(!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if(!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        activity.finish();
        return true;
    }
}
