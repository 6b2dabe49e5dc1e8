package com.milera.hellorf.module.main;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.milera.hellorf.testutil.UiTest;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * The main screen as a signed-in user opens it, and waits on what a screen shows.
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

    public static void waitShowing(final Activity activity, final String... texts) throws Exception {
        boolean shown = UiTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UiTest.showing(activity).containsAll(Arrays.asList(texts));
            }
        }, 10000);
        assertTrue(UiTest.showing(activity) + " lacks " + Arrays.asList(texts), shown);
    }
}
