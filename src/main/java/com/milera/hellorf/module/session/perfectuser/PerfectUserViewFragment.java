/*
 * Shows a tabbed screen with two child fragments, the user sub-form and the company sub-form, and
 * passes submit requests to whichever one is shown. The proxy calls initSubFragments once its data
 * is prepared. The inner Content then adds both children to one container and selects the user
 * tab, which hides the company child. The app bar's more button goes through the proxy's
 * submitCurrentTabForm back to invokeCurrentSubFragmentSubmit, which calls submitForm on the
 * current child held by Content.
 */
package com.milera.hellorf.module.session.perfectuser;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.session.BaseSessionViewFragment;
import com.milera.hellorf.module.session.perfectuser.sub.SubPerfectCompanyViewFragment;
import com.milera.hellorf.module.session.perfectuser.sub.SubPerfectUserViewFragment;

public class PerfectUserViewFragment extends BaseSessionViewFragment implements PerfectUserView {
    
    /**
     * The tab handlers and the cleanup find the two child fragments again in the child
     * FragmentManager by these tags.
     */
    private static final String FRAGMENT_PERFECT_USER = "fragment_perfect_user";
    private static final String FRAGMENT_PERFECT_COMPANY = "fragment_perfect_company";
    /**
     * Both children go into this one container, and hide and show keep only one of them visible.
     */
    private static final int SUB_CONTENT = R.id.sub_content;
    
    public static PerfectUserViewFragment newInstance(){
        Bundle args = new Bundle();
        PerfectUserViewFragment fragment = new PerfectUserViewFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    private Content mContent;
    
    @Override
    protected void showPreloadContentView(@NonNull final Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Any previous Content is closed before a new one is inflated into the parent, so the old
        // helper does not stay open after it is replaced.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, parent);
    }
    
    /**
     * Inflates the layout and wires the app bar and the tabs. It owns every child fragment
     * transaction and the reference to the current child.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {
    
        private final AppBar mAppBar;
        private final TabLayout mTabLayout;
        private final TabLayout.Tab mTabUser;
        private final TabLayout.Tab mTabCompany;
        
        public Content(Activity activity, LayoutInflater inflater, ViewGroup parent) {
            super(activity, inflater, parent, R.layout.hellorf_session_perfect_user_view);
            mAppBar = new AppBar(mRootView);
            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });
            // The more button acts as submit. It does nothing until a proxy exists, and the proxy
            // ignores it until prepared, so early taps are dropped.
            mAppBar.setOnMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PerfectUserViewProxy proxy = getDefaultViewProxy();
                    if(proxy == null){
                        return;
                    }
                    proxy.submitCurrentTabForm();
                }
            });
            
            mTabLayout = ViewUtil.findViewByID(mRootView, R.id.tab_layout);
            mTabUser = mTabLayout.newTab().setText("个人用户");
            mTabCompany = mTabLayout.newTab().setText("机构用户");
            // Both tabs are added unselected, so the select() in initSubFragments is a real
            // selection and reaches onTabSelected.
            mTabLayout.addTab(mTabUser, false);
            mTabLayout.addTab(mTabCompany, false);
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if(tab == mTabUser){
                        showFragmentPerfectUser();
                    } else if(tab == mTabCompany){
                        showFragmentPerfectCompany();
                    }
                }
                
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                
                }
                
                // Reselection is handled like selection. If initSubFragments runs again while the
                // user tab is already selected, select() reports a reselect, and this still hides
                // the company child and sets the current child.
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    if(tab == mTabUser){
                        showFragmentPerfectUser();
                    } else if(tab == mTabCompany){
                        showFragmentPerfectCompany();
                    }
                }
            });
            
            // Removes children left in the child FragmentManager by an earlier Content, so the new
            // layout starts with none and no stale current child.
            removeOldSubContents();
        }
        
        /**
         * Removes any old children, adds both fresh ones, then selects the user tab. The tab strip
         * is made visible only after the children exist.
         */
        public void initSubFragments(){
            removeOldSubContents();
    
            FragmentManager fm = getChildFragmentManager();
            // commitNow makes both children findable by tag at once, which the tab handler reached
            // through select() below relies on. Allowing state loss keeps it from throwing after
            // state has been saved.
            fm.beginTransaction()
                    .add(SUB_CONTENT, SubPerfectUserViewFragment.newInstance(), FRAGMENT_PERFECT_USER)
                    .add(SUB_CONTENT, SubPerfectCompanyViewFragment.newInstance(), FRAGMENT_PERFECT_COMPANY)
                    .commitNowAllowingStateLoss();
            
            mTabUser.select();
            mTabLayout.setVisibility(View.VISIBLE);
        }
        
        /**
         * The transaction runs only when both children are found by tag. The current child is set
         * either way, so it can be null, and then submit does nothing.
         */
        private void showFragmentPerfectUser(){
            FragmentManager fm = getChildFragmentManager();
            Fragment fragmentUser = fm.findFragmentByTag(FRAGMENT_PERFECT_USER);
            Fragment fragmentCompany = fm.findFragmentByTag(FRAGMENT_PERFECT_COMPANY);
            if(fragmentUser != null && fragmentCompany != null){
                fm.beginTransaction()
                        .hide(fragmentCompany)
                        .show(fragmentUser)
                        .commitNowAllowingStateLoss()
                ;
            }
            mCurrentSubFragment = fragmentUser;
        }
        
        /**
         * Same as showFragmentPerfectUser with the roles swapped, making the company child
         * current.
         */
        private void showFragmentPerfectCompany(){
            FragmentManager fm = getChildFragmentManager();
            Fragment fragmentUser = fm.findFragmentByTag(FRAGMENT_PERFECT_USER);
            Fragment fragmentCompany = fm.findFragmentByTag(FRAGMENT_PERFECT_COMPANY);
            if(fragmentUser != null && fragmentCompany != null){
                fm.beginTransaction()
                        .hide(fragmentUser)
                        .show(fragmentCompany)
                        .commitNowAllowingStateLoss()
                ;
            }
            mCurrentSubFragment = fragmentCompany;
        }
        
        /**
         * Clears the current child first, then removes whichever tagged children exist in one
         * transaction. It returns without a transaction when neither is found.
         */
        private void removeOldSubContents(){
            mCurrentSubFragment = null;
    
            FragmentManager fm = getChildFragmentManager();
            Fragment fragmentUser = fm.findFragmentByTag(FRAGMENT_PERFECT_USER);
            Fragment fragmentCompany = fm.findFragmentByTag(FRAGMENT_PERFECT_COMPANY);
            if(fragmentUser == null && fragmentCompany == null){
                return;
            }
    
            FragmentTransaction ts = fm.beginTransaction();
            if(fragmentUser != null){
                ts.remove(fragmentUser);
            }
            if(fragmentCompany != null){
                ts.remove(fragmentCompany);
            }
            ts.commitNowAllowingStateLoss();
        }
        
        private Fragment mCurrentSubFragment;
        
        /**
         * Only a child that implements SubFragmentFormEnableStatusViewer is submitted. A null or
         * other child is skipped silently.
         */
        public void invokeCurrentSubFragmentSubmit(){
            if(mCurrentSubFragment instanceof SubFragmentFormEnableStatusViewer){
                ((SubFragmentFormEnableStatusViewer) mCurrentSubFragment).submitForm();
            }
        }
        
    }
    
    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new PerfectUserViewProxy(this);
    }
    
    @Nullable
    @Override
    public PerfectUserViewProxy getDefaultViewProxy() {
        return (PerfectUserViewProxy) super.getDefaultViewProxy();
    }
    
    /**
     * Calls from the proxy are forwarded to Content and dropped whenever AvailableUtil reports it
     * unavailable.
     */
    @Override
    public void initSubFragments() {
        if(!AvailableUtil.isAvailable(mContent)){
            return;
        }
        mContent.initSubFragments();
    }
    
    @Override
    public void invokeCurrentSubFragmentSubmit() {
        if(!AvailableUtil.isAvailable(mContent)){
            return;
        }
        mContent.invokeCurrentSubFragmentSubmit();
    }
    
    /**
     * When the base proxy reports the redirect as handled, the proxy closes this screen.
     */
    public void notifyRedirect(){
        PerfectUserViewProxy proxy = getDefaultViewProxy();
        if(proxy == null){
            return;
        }
        proxy.notifyRedirect();
    }
    
}
