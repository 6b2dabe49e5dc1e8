package com.milera.hellorf.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * URI 工具类
 */
public class UriUtil {

    private UriUtil(){

    }

    /**
     * 由文件路径获得 URI
     * @param filePath 文件路径
     * @return URI
     */
    public static Uri fromFilePath(String filePath){
        if(TextUtils.isEmpty(filePath)){
            return null;
        }
        return Uri.fromFile(new File(filePath));
    }

}
