package com.milera.hellorf.module.main;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.milera.hellorf.testutil.UiTest;

import org.robolectric.RuntimeEnvironment;

/**
 * The main screen as a signed-in user opens it.
 */
public final class MainScreen {

    private MainScreen() {
    }

    public static FragmentActivity open(String tab) throws Exception {
        FragmentActivity main = (FragmentActivity) UiTest.start(MainActivity.startIntent(RuntimeEnvironment.getApplication()));
        UiTest.withText(main, tab).performClick();
        return main;
    }

    /**
     * The root view of a tab's fragment, found by the tag MainViewFragment gives it.
     */
    public static View tab(FragmentActivity main, String tag) {
        return main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentByTag(tag).getView();
    }
}
