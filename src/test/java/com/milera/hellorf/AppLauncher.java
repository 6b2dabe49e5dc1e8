/*
 * Robolectric entry point that boots the app through its launch intent, follows the activities it
 * starts in turn, and reports the final screen.
 */
package com.milera.hellorf;

import android.app.Activity;
import android.app.Application;

import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: {@code mvn -q test -Dtest=AppLauncher}. Starts the launcher activity, lets it
 * settle, prints the activity now showing with its texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts the activity that the package's own launch intent names, the same one a launcher
        // icon would open.
        Activity showing = UiTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        UiTest.settle(4000);
        // Follows at most 10 further activity starts and stops early when startNext returns null,
        // so a chain of redirects cannot keep the run going forever.
        for (int i = 0; i < 10; i++) {
            Activity next = UiTest.startNext(showing);
            if (next == null) {
                break;
            }
            showing = next;
            // The wait after each hop is shorter than the 4000 given to the first screen, which
            // runs the app's startup.
            UiTest.settle(2000);
        }
        // A relative path, resolved against the working directory the test runs in.
        File png = new File("target/start.png");
        UiTest.screenshot(showing, png);
        System.out.println("Showing: " + showing.getClass().getName());
        for (String text : UiTest.showing(showing)) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + png.getPath());
    }
}
