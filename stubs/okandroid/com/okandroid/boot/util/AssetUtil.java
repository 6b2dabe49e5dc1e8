// Stand-in for okandroid's AssetUtil: reads a whole asset, stopping when the Available goes away.
package com.okandroid.boot.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.okandroid.boot.AppContext;
import com.okandroid.boot.lang.Available;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtil {

    /**
     * buffer is the read buffer to use; null means a new one.
     */
    public static byte[] readAll(String assetPath, @NonNull Available available, @Nullable byte[] buffer) throws IOException {
        AvailableUtil.mustAvailable(available);
        byte[] readBuffer = buffer != null ? buffer : new byte[8192];
        InputStream is = AppContext.getContext().getAssets().open(assetPath);
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int len;
            while ((len = is.read(readBuffer)) != -1) {
                AvailableUtil.mustAvailable(available);
                os.write(readBuffer, 0, len);
            }
            return os.toByteArray();
        } finally {
            IOUtil.closeQuietly(is);
        }
    }

    public static String readAllAsString(String assetPath, @NonNull Available available, @Nullable byte[] buffer) throws IOException {
        return new String(readAll(assetPath, available, buffer), "UTF-8");
    }
}
