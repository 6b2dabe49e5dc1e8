/*
 * Base proxy for BaseView implementations; it only passes the view to PreloadViewProxy.
 */
package com.milera.hellorf.app;

import com.okandroid.boot.app.ext.preload.PreloadViewProxy;

public abstract class BaseViewProxy<T extends BaseView> extends PreloadViewProxy<T> {

    public BaseViewProxy(T view) {
        super(view);
    }
}
