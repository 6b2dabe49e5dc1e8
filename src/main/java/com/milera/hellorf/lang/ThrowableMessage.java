/*
 * Picks a user-facing error text: a network-down message whenever no network is active, a
 * ValidatorException's own non-empty message, otherwise the given default.
 */
package com.milera.hellorf.lang;

import android.text.TextUtils;

import com.okandroid.boot.util.NetUtil;

public class ThrowableMessage {

    private ThrowableMessage() {
    }

    public static String getErrorMessage(Throwable ex) {
        return getErrorMessage(ex, "服务器忙，请稍后再试");
    }

    public static String getErrorMessage(Throwable ex, String defMessage) {
        // Checked first, so even a ValidatorException is reported as a network problem while
        // offline.
        if (!NetUtil.hasActiveNetwork()) {
            return "网络不给力";
        }
        if (ex instanceof ValidatorException) {
            final String localizedMessage = ex.getLocalizedMessage();
            if (!TextUtils.isEmpty(localizedMessage)) {
                return localizedMessage;
            }
        }
        return defMessage;
    }
}
