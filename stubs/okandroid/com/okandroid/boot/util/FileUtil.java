// Stand-in for okandroid's FileUtil: quiet file deletion.
package com.okandroid.boot.util;

import android.support.annotation.Nullable;

import java.io.File;

public class FileUtil {

    public static void deleteFileQuietly(@Nullable File file) {
        if (file != null) {
            file.delete();
        }
    }
}
