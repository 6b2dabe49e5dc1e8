// Stand-in for okandroid's IOUtil: quiet closing.
package com.okandroid.boot.util;

import android.support.annotation.Nullable;

import java.io.Closeable;

public class IOUtil {

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
