// Stand-in for okandroid's WeakAvailable: holds an object weakly, available while it lives.
package com.okandroid.boot.lang;

import android.support.annotation.Nullable;

import com.okandroid.boot.util.AvailableUtil;

import java.lang.ref.WeakReference;

public class WeakAvailable implements Available {

    private final WeakReference<Object> mObject;

    public WeakAvailable(Object object) {
        mObject = new WeakReference<>(object);
    }

    @Nullable
    public Object getObject() {
        return mObject.get();
    }

    @Override
    public boolean isAvailable() {
        return AvailableUtil.isAvailable(getObject());
    }
}
