// Stand-in for okandroid's StorageManager: persistent string settings in SharedPreferences, written at once and
// one at a time (its callers write from background queues).
package com.okandroid.boot.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.okandroid.boot.AppContext;

public class StorageManager {

    private static class InstanceHolder {
        private static final StorageManager sInstance = new StorageManager();
    }

    public static StorageManager getInstance() {
        return InstanceHolder.sInstance;
    }

    private final SharedPreferences mSettings;

    private StorageManager() {
        mSettings = AppContext.getContext().getSharedPreferences("okandroid_settings", Context.MODE_PRIVATE);
    }

    @Nullable
    public String getSetting(String key) {
        return mSettings.getString(key, null);
    }

    public synchronized void setSetting(String key, @Nullable String value) {
        mSettings.edit().putString(key, value).commit();
    }
}
