// Stand-in for okandroid's ViewUtil: typed view lookup.
package com.okandroid.boot.util;

import android.view.View;

public class ViewUtil {

    @SuppressWarnings("unchecked")
    public static <T> T findViewByID(View view, int id) {
        return (T) view.findViewById(id);
    }
}
