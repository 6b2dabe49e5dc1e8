/*
 * Keeps the city category list by handing a storage key, a bundled asset path and the list's Gson
 * type to AssetsCacheDataHelper, and refreshes that list from the server. newSyncTask turns any
 * category request into a blocking task that validates the response and returns its data, and
 * PictureCategoryManager reuses it for its own request.
 */
package com.milera.hellorf.data;

import com.google.gson.reflect.TypeToken;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.SimpleCategory;
import com.milera.hellorf.lang.AssetsCacheDataHelper;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

public class CityCategoryManager extends AssetsCacheDataHelper<List<SimpleCategory>> {

    private static boolean sInit;

    public static CityCategoryManager getInstance() {
        CityCategoryManager manager = InstanceHolder.sInstance;
        // Set after the holder returns the instance, so hasInit is false until a getInstance call
        // has succeeded.
        sInit = true;
        return manager;
    }

    private static class InstanceHolder {
        private static final CityCategoryManager sInstance = new CityCategoryManager();
    }

    public static boolean hasInit() {
        return sInit;
    }

    private CityCategoryManager() {
        super("hellorf_city_categories", "hellorf/regions.json", new TypeToken<List<SimpleCategory>>() {
        }.getType());
    }

    public void sync() {
        // Building the request Observable here sends nothing; the request goes out only when the
        // task is called.
        runSyncTask(newSyncTask(ApiServiceManager.getInstance().getHellorfApiService().getCityCategories()));
    }

    /**
     * Package-private so PictureCategoryManager can share it. The task subscribes through
     * toBlocking, waits for the first response, lets validateOrThrow throw on an invalid one, and
     * otherwise returns the response's data.
     */
    static Callable<List<SimpleCategory>> newSyncTask(final Observable<ApiResponse<List<SimpleCategory>>> request) {
        return new Callable<List<SimpleCategory>>() {
            @Override
            public List<SimpleCategory> call() throws Exception {
                ApiResponse<List<SimpleCategory>> response = request.toBlocking().first();
                response.validateOrThrow();
                return response.data;
            }
        };
    }
}
