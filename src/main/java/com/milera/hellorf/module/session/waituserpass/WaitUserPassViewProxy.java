/*
 * Preload proxy for WaitUserPassView that holds the SessionManager singleton. It fetches the
 * singleton in the constructor when it is already initialized, and otherwise on the background
 * preload path.
 */
package com.milera.hellorf.module.session.waituserpass;

import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.session.BaseSessionViewProxy;

public class WaitUserPassViewProxy extends BaseSessionViewProxy<WaitUserPassView> {
    private SessionManager mSessionManager;

    public WaitUserPassViewProxy(WaitUserPassView view) {
        super(view);

        // 若单例已经初始化, 则直接获取数据, 不需要再在子线程中获取数据
        if (SessionManager.isInit()) {
            mSessionManager = SessionManager.getInstance();
            setPreDataPrepared(true);
        }
    }

    @Override
    protected void onPreDataLoadBackground() {
        super.onPreDataLoadBackground();
        // Runs after super; this fetch happens here only when the constructor didn't find the
        // singleton initialized.
        mSessionManager = SessionManager.getInstance();
    }

}
