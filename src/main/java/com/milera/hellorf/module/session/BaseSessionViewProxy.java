/*
 * Sends the session view to the right screen for the current session state.
 */
package com.milera.hellorf.module.session;

import android.support.annotation.CallSuper;

import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.SessionManager;

/*
 * 执行跳转的session代理
 */
public abstract class BaseSessionViewProxy<T extends BaseSessionView> extends BaseViewProxy<T> {

    /**
     * Null if SessionManager was not initialized when the proxy was built; onPreDataLoadBackground
     * sets it again, and notifyRedirect dereferences it.
     */
    private SessionManager mSessionManager;

    public BaseSessionViewProxy(T view) {
        super(view);

        if(SessionManager.isInit()) {
            mSessionManager = SessionManager.getInstance();
        }
    }

    /**
     * Subclasses must call super so that mSessionManager is set before notifyRedirect uses it.
     */
    @CallSuper
    @Override
    protected void onPreDataLoadBackground() {
        mSessionManager = SessionManager.getInstance();
    }

    public boolean notifyRedirect() {
        if(!isPrepared()) {
            return false;
        }

        T view = getView();
        if(view == null) {
            return false;
        }

        // Checks run in order, so a valid session whose user is not perfect goes to the
        // perfect-user screen without the pass being checked.
        boolean redirected = false;
        if(!mSessionManager.isSessionValid()) {

            redirected = view.directToSigninView();

        } else if(!mSessionManager.isSessionUserPerfect()) {

            redirected = view.directToPerfectUserView();

        } else if(!mSessionManager.isSessionUserHasPass()) {

            redirected = view.directToWaitUserPassView();
        } else {
            redirected = view.directToMainView();
            // In the last branch, closing this screen counts as a redirect even if starting the
            // main screen returned false.
            if(view.closeSelf()) {
                redirected = true;
            }
        }

        return redirected;
    }
}
