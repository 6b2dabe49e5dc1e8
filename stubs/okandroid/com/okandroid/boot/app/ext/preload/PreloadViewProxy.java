// Stand-in for okandroid's PreloadViewProxy: the presenter behind a PreloadFragment.
package com.okandroid.boot.app.ext.preload;

import android.arch.lifecycle.Lifecycle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.okandroid.boot.lang.Available;
import com.okandroid.boot.rx.SubscriptionHolder;

import java.io.Closeable;
import java.io.IOException;

import rx.Subscription;

public abstract class PreloadViewProxy<V> implements Closeable, Available {

    private volatile V mView;
    private volatile boolean mPreDataPrepared;
    private final SubscriptionHolder mDefaultSubscription = new SubscriptionHolder();

    public PreloadViewProxy(V view) {
        mView = view;
    }

    protected abstract void onPreDataLoadBackground();

    protected void setPreDataPrepared(boolean preDataPrepared) {
        mPreDataPrepared = preDataPrepared;
    }

    public void onPrepared() {
    }

    public boolean isPrepared() {
        return mPreDataPrepared && isAvailable();
    }

    @Nullable
    public V getView() {
        return mView;
    }

    /**
     * The view while it is started: onNewIntent comes before onResume and may act through this.
     */
    @Nullable
    public V getResumedView() {
        V view = mView;
        if (view instanceof Fragment && ((Fragment) view).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return view;
        }
        return null;
    }

    public void replaceDefaultSubscription(@Nullable Subscription subscription) {
        mDefaultSubscription.setSubscription(subscription);
    }

    @Override
    public boolean isAvailable() {
        return mView != null;
    }

    @Override
    public void close() throws IOException {
        mView = null;
        mDefaultSubscription.setSubscription(null);
    }
}
