// Stand-in for okandroid's GrantResultUtil: permission grant results.
package com.okandroid.boot.util;

import android.content.pm.PackageManager;

public class GrantResultUtil {

    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
