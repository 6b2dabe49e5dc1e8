/*
 * Presenter for the tabbed screen. It gets the SessionManager in the background load step, builds
 * the sub-forms once prepared, and relays submit and redirect only after preparation.
 */
package com.milera.hellorf.module.session.perfectuser;

import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.session.BaseSessionView;
import com.milera.hellorf.module.session.BaseSessionViewProxy;

public class PerfectUserViewProxy extends BaseSessionViewProxy<PerfectUserView> {
    
    public PerfectUserViewProxy(PerfectUserView view) {
        super(view);
    }
    
    private SessionManager mSessionManager;
    
    @Override
    protected void onPreDataLoadBackground() {
        super.onPreDataLoadBackground();
        
        mSessionManager = SessionManager.getInstance();
    }
    
    @Override
    public void onPrepared() {
        super.onPrepared();
        
        PerfectUserView view = getView();
        if(view == null){
            return;
        }
        
        view.initSubFragments();
    }
    
    @Override
    public boolean notifyRedirect() {
        // Before preparation nothing is forwarded and false is returned. When the base class
        // handles the redirect, the view closes itself.
        if(!isPrepared()){
            return false;
        }
        BaseSessionView view = getView();
        if(view == null){
            return false;
        }
        boolean ret = super.notifyRedirect();
        if(ret) {
            view.closeSelf();
        }
        return ret;
    }
    
    public void submitCurrentTabForm() {
        // Ignored until prepared, because the sub-forms are only added from onPrepared.
        if(!isPrepared()){
            return;
        }
        PerfectUserView view = getView();
        if(view == null){
            return;
        }
        view.invokeCurrentSubFragmentSubmit();
    }
    
}
