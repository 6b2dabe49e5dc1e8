/*
 * Holds one Retrofit client built from the server base URL string resource, with Gson conversion
 * and RxJava call adapters, and exposes the two API interfaces created from that client. The
 * holder class creates the instance on the first getInstance call, and isInit reports whether such
 * a call has completed.
 */
package com.milera.hellorf.data;

import com.okandroid.boot.AppContext;
import com.milera.hellorf.R;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.passport.PassportApiService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServiceManager {

    private static boolean sInit;

    public static ApiServiceManager getInstance() {
        ApiServiceManager manager = InstanceHolder.sInstance;
        // Set only after the holder has returned the instance, so isInit stays false if
        // construction throws.
        sInit = true;
        return manager;
    }

    private static class InstanceHolder {
        private static final ApiServiceManager sInstance = new ApiServiceManager();
    }

    public static boolean isInit() {
        return sInit;
    }

    private final HellorfApiService mHellorfApiService;
    private final PassportApiService mPassportApiService;

    private ApiServiceManager() {
        // AppContext must already be set when this runs; both services share this one client and
        // its base URL.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppContext.getContext().getString(R.string.server_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        mHellorfApiService = retrofit.create(HellorfApiService.class);
        mPassportApiService = retrofit.create(PassportApiService.class);
    }

    public HellorfApiService getHellorfApiService() {
        return mHellorfApiService;
    }

    public PassportApiService getPassportApiService() {
        return mPassportApiService;
    }
}
