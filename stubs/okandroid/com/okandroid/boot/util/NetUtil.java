// Stand-in for okandroid's NetUtil: active network check.
package com.okandroid.boot.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.okandroid.boot.AppContext;

public class NetUtil {

    public static boolean hasActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
