// Stand-in for okandroid's MD5Util: MD5 of a file as lower-case hex.
package com.okandroid.boot.util;

import android.support.annotation.Nullable;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Util {

    @Nullable
    public static String md5FilePath(String filePath) {
        InputStream is = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(filePath);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtil.closeQuietly(is);
        }
    }
}
