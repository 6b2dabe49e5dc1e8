// Stand-in for okandroid's AppContext: the application Context, set by the Application.
package com.okandroid.boot;

import android.content.Context;

public class AppContext {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }
}
