// Stand-in for okandroid's Threads: UI thread posting and thread checks.
package com.okandroid.boot.thread;

import android.os.Handler;
import android.os.Looper;

public class Threads {

    public static void postUi(Runnable runnable) {
        postUi(runnable, 0);
    }

    public static void postUi(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    public static void runOnUi(Runnable runnable) {
        if (isUi()) {
            runnable.run();
        } else {
            postUi(runnable);
        }
    }

    public static void mustNotUi() {
        if (isUi()) {
            throw new IllegalStateException("must not run on the ui thread");
        }
    }

    private static boolean isUi() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
