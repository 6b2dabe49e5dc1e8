// Stand-in for okandroid's SubscriptionHolder: one subscription, the replaced one unsubscribed.
package com.okandroid.boot.rx;

import android.support.annotation.Nullable;

import rx.Subscription;

public class SubscriptionHolder {

    private Subscription mSubscription;

    public void setSubscription(@Nullable Subscription subscription) {
        Subscription old;
        synchronized (this) {
            old = mSubscription;
            mSubscription = subscription;
        }
        if (old != null && old != subscription) {
            old.unsubscribe();
        }
    }
}
