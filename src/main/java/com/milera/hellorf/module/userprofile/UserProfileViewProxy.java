/*
 * Background proxy for the profile screen; its pre-load step does nothing because the screen needs
 * no data first.
 */
package com.milera.hellorf.module.userprofile;

import com.milera.hellorf.app.BaseViewProxy;

public class UserProfileViewProxy extends BaseViewProxy<UserProfileView> {
    public UserProfileViewProxy(UserProfileView view) {
        super(view);
    }

    @Override
    protected void onPreDataLoadBackground() {
    }
}
