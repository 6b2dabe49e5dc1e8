/*
 * Shows a fixed toast telling the user that a particular third-party social app is not installed
 * or its version is unsupported.
 */
package com.milera.hellorf.util;

public class ThirdTipUtil {

    private ThirdTipUtil(){
    }

    public static void notifyWeixinNotFound(){
        ToastUtil.show("微信未安装或版本不支持");
    }

    public static void notifyQQNotFound(){
        ToastUtil.show("QQ未安装或版本不支持");
    }

    public static void notifyWeiboNotFound(){
        ToastUtil.show("微博未安装或版本不支持");
    }

}
