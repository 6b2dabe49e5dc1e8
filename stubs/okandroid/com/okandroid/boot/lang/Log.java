// Stand-in for okandroid's Log: one-argument debug and error log lines.
package com.okandroid.boot.lang;

public class Log {

    private static final String TAG = "okandroid";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
