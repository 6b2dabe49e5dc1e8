/*
 * Empty view contract for the profile screen; everything it has comes from BaseView.
 */
package com.milera.hellorf.module.userprofile;

import com.milera.hellorf.app.BaseView;

public interface UserProfileView extends BaseView {
}
