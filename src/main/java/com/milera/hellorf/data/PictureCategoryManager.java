/*
 * Keeps the top picture category list under its own storage key and bundled asset, and refreshes
 * it through the same blocking task that CityCategoryManager builds, pointed at the picture
 * category request.
 */
package com.milera.hellorf.data;

import com.google.gson.reflect.TypeToken;
import com.milera.hellorf.data.api.entity.SimpleCategory;
import com.milera.hellorf.lang.AssetsCacheDataHelper;

import java.util.List;

public class PictureCategoryManager extends AssetsCacheDataHelper<List<SimpleCategory>> {

    public static PictureCategoryManager getInstance() {
        return InstanceHolder.sInstance;
    }

    private static class InstanceHolder {
        private static final PictureCategoryManager sInstance = new PictureCategoryManager();
    }

    private PictureCategoryManager() {
        super("hellorf_picture_categories", "hellorf/top_categories.json", new TypeToken<List<SimpleCategory>>() {
        }.getType());
    }

    public void sync() {
        // The Observable is created here, but the request is sent only when the shared task runs.
        runSyncTask(CityCategoryManager.newSyncTask(ApiServiceManager.getInstance().getHellorfApiService().getPictureCategories()));
    }
}
