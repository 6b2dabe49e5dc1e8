/*
 * Shows the splash screen as a preload fragment: it inflates the splash layout as its content and
 * creates a SplashViewProxy as its default proxy, which decides where to go next and calls back
 * the navigation methods here. Each navigation method first checks that this fragment and its host
 * activity are still usable, then starts the chosen activity or finishes the host, and returns
 * whether it acted.
 */
package com.milera.hellorf.module.session.splash;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.module.main.MainActivity;
import com.milera.hellorf.module.session.perfectuser.PerfectUserActivity;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.module.session.waituserpass.WaitUserPassActivity;

public class SplashViewFragment extends BaseFragment implements SplashView {

    /**
     * The arguments bundle is empty but still attached, so the fragment always has an arguments
     * bundle.
     */
    public static SplashViewFragment newInstance() {
        Bundle bundle = new Bundle();
        SplashViewFragment fragment = new SplashViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Content helper that inflates hellorf_session_splash_view into the container the preload
     * fragment supplies.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {

        public Content(Activity activity,
                       LayoutInflater inflater,
                       ViewGroup viewGroup) {
            super(activity, inflater, viewGroup, R.layout.hellorf_session_splash_view);
        }
    }

    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity,
                                          @NonNull LayoutInflater inflater,
                                          @NonNull ViewGroup container) {
        // Closes the previous helper, if any, before replacing it, so repeated calls do not leave
        // an old one open; mContent is null on the first call.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        // The proxy gets this fragment as its SplashView, which is how its redirect decision
        // reaches the navigation methods below.
        return new SplashViewProxy(this);
    }

    @Nullable
    @Override
    public SplashViewProxy getDefaultViewProxy() {
        // The cast holds because newDefaultViewProxy always creates a SplashViewProxy; a null
        // proxy passes through as null.
        return (SplashViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public boolean directToSigninView() {
        // Returns false without navigating when the fragment or its activity is no longer usable,
        // for example when the proxy's delayed redirect fires after the host has gone; every
        // navigation method below repeats this guard.
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        activity.startActivity(SigninActivity.startIntent(activity));
        return true;
    }

    @Override
    public boolean directToMainView() {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        activity.startActivity(MainActivity.startIntent(activity));
        return true;
    }

    @Override
    public boolean directToPerfectUserView() {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        activity.startActivity(PerfectUserActivity.startIntent(activity));
        return true;
    }

    @Override
    public boolean directToWaitUserPassView() {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        activity.startActivity(WaitUserPassActivity.startIntent(activity));
        return true;
    }

    @Override
    public boolean closeSelf() {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        // The proxy calls this right after starting the next screen, so the splash does not stay
        // underneath it.
        activity.finish();
        return true;
    }
}
