package com.milera.hellorf.util;

import android.content.pm.PackageManager;

public class GrantResultUtil {

    private GrantResultUtil() {
    }

    /**
     * Returns true for a null or empty array, so having no results counts as all granted.
     */
    public static boolean isAllGrant(final int[] grantResults) {
        boolean isAllGrant = true;
        if (null != grantResults) {
            for (int result : grantResults) {
                if (PackageManager.PERMISSION_GRANTED != result) {
                    isAllGrant = false;
                    break;
                }
            }
        }
        return isAllGrant;
    }

}
