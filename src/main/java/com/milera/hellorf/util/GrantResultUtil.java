package com.milera.hellorf.util;

import android.content.pm.PackageManager;

public class GrantResultUtil {

    private GrantResultUtil() {
    }

    /**
     * Returns false for a null or empty array: an interrupted request delivers no results and
     * counts as cancelled.
     */
    public static boolean isAllGrant(final int[] grantResults) {
        boolean isAllGrant = null != grantResults && grantResults.length > 0;
        if (isAllGrant) {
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
