// Stand-in for okandroid's AppIDManager: the app id singleton; isInit tells whether it exists.
package com.okandroid.boot.data;

public class AppIDManager {

    private static boolean sInit;

    public static AppIDManager getInstance() {
        AppIDManager manager = InstanceHolder.sInstance;
        sInit = true;
        return manager;
    }

    private static class InstanceHolder {
        private static final AppIDManager sInstance = new AppIDManager();
    }

    public static boolean isInit() {
        return sInit;
    }
}
