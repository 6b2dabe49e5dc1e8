// Stand-in for okandroid's DimenUtil: dp and sp to pixels.
package com.okandroid.boot.util;

import android.util.TypedValue;

import com.okandroid.boot.AppContext;

public class DimenUtil {

    public static int dp2px(float dp) {
        return toPx(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    public static int sp2px(float sp) {
        return toPx(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    private static int toPx(int unit, float value) {
        return Math.round(TypedValue.applyDimension(unit, value, AppContext.getContext().getResources().getDisplayMetrics()));
    }
}
