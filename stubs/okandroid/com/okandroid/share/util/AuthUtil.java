// Stand-in for the third-party sign-in service: every request succeeds at once with this device's identity.
package com.okandroid.share.util;

import android.support.annotation.NonNull;

import com.okandroid.share.ShareHelper;

public class AuthUtil {

    private static final String EXPIRES_IN = "7776000";

    public static ShareHelper.IShareListener newAuthListener(final AuthListener authListener) {
        return new ShareHelper.IShareListener() {
            @Override
            public void onAuthSuccess(@NonNull Object authInfo) {
                if (authInfo instanceof QQAuthInfo) {
                    authListener.onQQAuthSuccess((QQAuthInfo) authInfo);
                } else if (authInfo instanceof WeixinAuthInfo) {
                    authListener.onWeixinAuthSuccess((WeixinAuthInfo) authInfo);
                } else if (authInfo instanceof WeiboAuthInfo) {
                    authListener.onWeiboAuthSuccess((WeiboAuthInfo) authInfo);
                }
            }
        };
    }

    /**
     * Here success is posted at once, and the fail and cancel callbacks of AuthListener are never
     * reached. A real QQ, Weixin or Weibo sign-in can end in either when the user backs out or the
     * provider refuses.
     */
    public static boolean requestQQAuth(ShareHelper shareHelper) {
        if (shareHelper == null) {
            return false;
        }
        QQAuthInfo info = new QQAuthInfo();
        info.openid = "qq-" + shareHelper.getDeviceUserId();
        info.expires_in = EXPIRES_IN;
        shareHelper.postAuthSuccess(info);
        return true;
    }

    public static boolean requestWeixinAuth(ShareHelper shareHelper) {
        if (shareHelper == null) {
            return false;
        }
        WeixinAuthInfo info = new WeixinAuthInfo();
        info.code = "wx-" + shareHelper.getDeviceUserId();
        info.openId = info.code;
        shareHelper.postAuthSuccess(info);
        return true;
    }

    public static boolean requestWeiboAuth(ShareHelper shareHelper) {
        if (shareHelper == null) {
            return false;
        }
        WeiboAuthInfo info = new WeiboAuthInfo();
        info.uid = "wb-" + shareHelper.getDeviceUserId();
        info.expires_in = EXPIRES_IN;
        shareHelper.postAuthSuccess(info);
        return true;
    }

    public interface AuthListener {
        void onQQAuthSuccess(@NonNull QQAuthInfo info);

        void onQQAuthFail();

        void onQQAuthCancel();

        void onWeixinAuthSuccess(@NonNull WeixinAuthInfo info);

        void onWeixinAuthFail();

        void onWeixinAuthCancel();

        void onWeiboAuthSuccess(@NonNull WeiboAuthInfo info);

        void onWeiboAuthFail();

        void onWeiboAuthCancel();
    }

    public static class QQAuthInfo {
        public String openid;
        public String expires_in;
    }

    public static class WeixinAuthInfo {
        public String code;
        public String openId;
    }

    public static class WeiboAuthInfo {
        public String uid;
        public String expires_in;
    }
}
