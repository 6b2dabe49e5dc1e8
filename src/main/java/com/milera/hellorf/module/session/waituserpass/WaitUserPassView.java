/*
 * Declares nothing beyond BaseSessionView; the fragment implements it so that
 * WaitUserPassViewProxy can be typed against it.
 */
package com.milera.hellorf.module.session.waituserpass;

import com.milera.hellorf.module.session.BaseSessionView;

public interface WaitUserPassView extends BaseSessionView {
}
