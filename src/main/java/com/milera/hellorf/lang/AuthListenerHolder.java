/*
 * Exposes one AuthUtil.AuthListener from the implementing object.
 */
package com.milera.hellorf.lang;

import com.okandroid.share.util.AuthUtil;

public interface AuthListenerHolder {
    AuthUtil.AuthListener getAuthListener();
}
