/*
 * Holds one JSON-backed value of type T. It is loaded at construction from a stored setting under
 * the cache key, falling back to a bundled asset file, and is later replaced by setData or by a
 * background load from runSyncTask. Each replacement takes effect in memory at once and is then
 * written back as JSON to the same setting through mSaveQueue, so the next construction reads the
 * newer copy instead of the asset.
 */
package com.milera.hellorf.lang;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.okandroid.boot.data.StorageManager;
import com.okandroid.boot.rx.SubscriptionHolder;
import com.okandroid.boot.thread.TaskQueue;
import com.okandroid.boot.util.AssetUtil;
import com.okandroid.boot.util.AvailableUtil;

import java.lang.reflect.Type;
import java.util.concurrent.Callable;

import rx.Single;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AssetsCacheDataHelper<T> {

    private final String mCacheKey;
    private final String mAssetsPath;
    /**
     * Volatile so a value published by setData on an I/O thread is seen by getData on any other
     * thread.
     */
    @NonNull
    private volatile T mData;

    public AssetsCacheDataHelper(String cacheKey, String assetsPath, Type dataType) {
        mCacheKey = cacheKey;
        mAssetsPath = assetsPath;
        // Runs inside the constructor, so construction does blocking storage and asset reads;
        // field initializers such as mSaveQueue have already run by then.
        mData = readData(dataType);
    }

    @NonNull
    public T getData() {
        return mData;
    }

    @NonNull
    private T readData(Type dataType) {
        T data = readCacheData(dataType);
        if (data == null) {
            data = readAssetsData(dataType);
        }

        // Reached only when both the stored copy and the asset are missing, empty or unparseable,
        // so construction fails rather than leaving mData null.
        if (data == null) {
            throw new IllegalAccessError("fail read data");
        }
        return data;
    }

    @CheckResult
    private T readCacheData(Type dataType) {
        // Any failure, including malformed JSON, is printed and becomes null, so readData goes on
        // to the asset.
        try {
            String cachedJson = StorageManager.getInstance().getSetting(mCacheKey);
            if (TextUtils.isEmpty(cachedJson)) {
                return null;
            }
            return new Gson().fromJson(cachedJson, dataType);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @CheckResult
    private T readAssetsData(Type dataType) {
        try {
            String assetJson = AssetUtil.readAllAsString(mAssetsPath, AvailableUtil.always(), null);
            if (TextUtils.isEmpty(assetJson)) {
                return null;
            }
            return new Gson().fromJson(assetJson, dataType);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected void setData(@NonNull final T data) {
        mData = data;
        // The in-memory value is already replaced; only the JSON write is deferred to the queue,
        // and a failed write is printed without undoing mData.
        mSaveQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = new Gson().toJson(data);
                    StorageManager.getInstance().setSetting(mCacheKey, json);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private final TaskQueue mSaveQueue = new TaskQueue(1);

    private final SubscriptionHolder mSyncHolder = new SubscriptionHolder();

    /**
     * Runs loadTask on an I/O scheduler and stores a non-null result through setData; a null
     * result or a thrown error leaves the current data unchanged.
     */
    public void runSyncTask(@NonNull final Callable<T> loadTask) {
        mSyncHolder.setSubscription(Single.fromCallable(loadTask)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<T>() {
                    @Override
                    public void call(T t) {
                        if (t != null) {
                            setData(t);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                }));
    }
}
