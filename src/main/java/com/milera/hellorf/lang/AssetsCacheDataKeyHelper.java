/*
 * Keeps a lookup map derived by transform from the helper's data, built once after the initial
 * load and rebuilt after each setData, so query follows each new value.
 */
package com.milera.hellorf.lang;

import android.support.annotation.NonNull;

import java.lang.reflect.Type;
import java.util.Map;

public abstract class AssetsCacheDataKeyHelper<T, K, V> extends AssetsCacheDataHelper<T> {

    private volatile Map<K, V> mQueryMap;

    public AssetsCacheDataKeyHelper(String cacheKey, String assetsPath, Type dataType) {
        super(cacheKey, assetsPath, dataType);
        // transform is called from this constructor, before a subclass's own fields are assigned,
        // so it must not depend on them.
        mQueryMap = transform(getData());
    }

    public Map<K, V> getQueryMap() {
        return mQueryMap;
    }

    public abstract Map<K, V> transform(T data);

    public V query(K key, V def) {
        Map<K, V> queryMap = mQueryMap;
        if (queryMap == null) {
            return def;
        }
        V value = queryMap.get(key);
        // A missing key and a key mapped to null both yield def.
        if (value == null) {
            return def;
        }
        return value;
    }

    @Override
    protected void setData(@NonNull T data) {
        super.setData(data);
        mQueryMap = transform(data);
    }
}
