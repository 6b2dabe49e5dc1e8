// Stand-in for okandroid's AvailableUtil: availability checks for Availables and activities.
package com.okandroid.boot.util;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.okandroid.boot.lang.Available;
import com.okandroid.boot.lang.NotAvailableException;

public class AvailableUtil {

    private static final Available ALWAYS = new Available() {
        @Override
        public boolean isAvailable() {
            return true;
        }
    };

    public static boolean isAvailable(@Nullable Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof Available) {
            return ((Available) object).isAvailable();
        }
        if (object instanceof Activity) {
            Activity activity = (Activity) object;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    public static void mustAvailable(@Nullable Available available) {
        if (!isAvailable(available)) {
            throw new NotAvailableException();
        }
    }

    public static Available always() {
        return ALWAYS;
    }
}
