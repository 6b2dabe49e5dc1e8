// Stand-in for the third-party sign-in service's session helper: no provider app is involved.
package com.okandroid.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.Closeable;
import java.util.UUID;

public class ShareHelper implements Closeable {

    private static final String PREFS_NAME = "okandroid_share";
    private static final String KEY_DEVICE_USER_ID = "device_user_id";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IShareListener mShareListener;

    public ShareHelper(Activity activity, IShareListener shareListener) {
        mContext = activity.getApplicationContext();
        mShareListener = shareListener;
    }

    public void resume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The identity this device signs in with, made once and kept.
     */
    public String getDeviceUserId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (ShareHelper.class) {
            String id = prefs.getString(KEY_DEVICE_USER_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_DEVICE_USER_ID, id).commit();
            }
            return id;
        }
    }

    public void postAuthSuccess(@NonNull final Object authInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mShareListener != null) {
                    mShareListener.onAuthSuccess(authInfo);
                }
            }
        });
    }

    @Override
    public void close() {
        mShareListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    public interface IShareListener {
        void onAuthSuccess(@NonNull Object authInfo);
    }
}
