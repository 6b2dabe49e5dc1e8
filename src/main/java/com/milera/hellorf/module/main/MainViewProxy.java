/*
 * Supplies the main view with the SessionManager instance. If SessionManager is already
 * initialized, the constructor takes it at once and marks pre-data prepared. Otherwise
 * onPreDataLoadBackground obtains the instance during the background pre-data load.
 */
package com.milera.hellorf.module.main;

import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.SessionManager;

public class MainViewProxy extends BaseViewProxy<MainView> {

    private SessionManager mSessionManager;

    public MainViewProxy(MainView view) {
        super(view);
        if(SessionManager.isInit()) {
            mSessionManager = SessionManager.getInstance();
            setPreDataPrepared(true);
        }
    }

    @Override
    protected void onPreDataLoadBackground() {
        // prepare data in background

        mSessionManager = SessionManager.getInstance();
    }

}
