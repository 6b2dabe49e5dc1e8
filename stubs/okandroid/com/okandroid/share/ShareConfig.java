// Stand-in for the third-party sign-in service's app settings.
package com.okandroid.share;

public class ShareConfig {

    private static final String WEIXIN_APP_KEY = "wx-standin-appid";
    private static final String WEIXIN_APP_SECRET = "wx-standin-secret";

    public static String getWeixinAppKey() {
        return WEIXIN_APP_KEY;
    }

    public static String getWeixinAppSecret() {
        return WEIXIN_APP_SECRET;
    }
}
