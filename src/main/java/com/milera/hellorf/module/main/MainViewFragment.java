/*
 * Builds the main screen's tab host: one container holding four child fragments (upload, sale
 * list, picture list, user profile), switched by show/hide transactions and four tab views whose
 * selected state mirrors the visible fragment. When the preload layout is ready,
 * showPreloadContentView replaces any previous Content with a new one. Content's constructor
 * clears leftover tagged children, adds fresh ones, shows the upload tab, wires the tab clicks and
 * then applies any pending picture-list request. The mShowPendingPictureList flag is shared
 * between the outer fragment and Content. This lets a request made through showPendingPictureList
 * before the content exists take effect when Content is built.
 */
package com.milera.hellorf.module.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.module.picturelist.PictureListViewFragment;
import com.milera.hellorf.module.salelist.SaleListViewFragment;
import com.milera.hellorf.module.upload.UploadViewFragment;
import com.milera.hellorf.module.userprofile.UserProfileViewFragment;

public class MainViewFragment extends BaseFragment implements MainView {

    public static MainViewFragment newInstance() {
        Bundle args = new Bundle();
        MainViewFragment fragment = new MainViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        // MainViewProxy receives this fragment as its MainView.
        return new MainViewProxy(this);
    }

    @Override
    public @Nullable MainViewProxy getDefaultViewProxy() {
        // Narrows the base proxy type. The cast holds as long as newDefaultViewProxy keeps
        // returning a MainViewProxy.
        return (MainViewProxy) super.getDefaultViewProxy();
    }

    /**
     * Set when the activity asks for the picture list, and cleared by Content once it has switched
     * to that tab.
     */
    private boolean mShowPendingPictureList;

    /**
     * The flag is set first in every case. If Content already exists and is available, the tab
     * switches now and the flag is cleared. Otherwise the Content constructor sees the flag later
     * and switches then.
     */
    void showPendingPictureList() {
        mShowPendingPictureList = true;
        if(mContent != null && mContent.isAvailable()) {
            mContent.showPendingPictureList();
        }
    }

    private Content mContent;

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // The previous Content is closed before being replaced, so only one helper at a time owns
        // the inflated root and tab listeners.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    /**
     * Inner, not static, because it reads and clears the outer fragment's pending flag and uses
     * its child fragment manager.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {
        /**
         * MAIN_CONTENT is the single container all four children are added to. The tags are the
         * only way the show methods find the children again, so the same four tags must be used in
         * init, remove and every show method.
         */
        private final int MAIN_CONTENT =  R.id.main_content;
        private final String TAG_MAIN_CONTENT_FRAGMENT_UPLOAD =  "main_content_fragment_upload";
        private final String TAG_MAIN_CONTENT_FRAGMENT_SALE_LIST =  "main_content_fragment_sale_list";
        private final String TAG_MAIN_CONTENT_FRAGMENT_PICTURE_LIST =  "main_content_fragment_picture_list";
        private final String TAG_MAIN_CONTENT_FRAGMENT_USER_PROFILE =  "main_content_fragment_user_profile";

        private View mMainTab;
        private View mTabUpload;
        private View mTabSaleList;
        private View mTabPictureList;
        private View mTabUserProfile;

        /**
         * The step order matters: views are looked up first, children are added and committed
         * synchronously, and the upload tab is shown. Only after that can the pending picture-list
         * request switch tabs, because the show methods return early while the children are
         * absent.
         */
        public Content(Activity activity, LayoutInflater inflater, ViewGroup contentParent) {
            super(activity, inflater, contentParent, R.layout.hellorf_main_view);

            mMainTab = ViewUtil.findViewByID(mRootView, R.id.main_tab);
            mTabUpload =ViewUtil.findViewByID(mMainTab, R.id.tab_upload);
            mTabSaleList =ViewUtil.findViewByID(mMainTab, R.id.tab_sale_list);
            mTabPictureList =ViewUtil.findViewByID(mMainTab, R.id.tab_picture_list);
            mTabUserProfile =ViewUtil.findViewByID(mMainTab, R.id.tab_user_profile);

            initMainContentFragments();
            showTabUpload();

            mTabUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTabUpload();
                }
            });

            mTabSaleList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTabSaleList();
                }
            });

            mTabPictureList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTabPictureList();
                }
            });

            mTabUserProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTabUserProfile();
                }
            });

            // Covers a picture-list request that arrived before this Content was built, for
            // example through onCreate of the activity.
            if(mShowPendingPictureList) {
                showPendingPictureList();
            }
        }

        private void showPendingPictureList() {
            // Clearing before switching means the request is applied once and a later Content does
            // not repeat it.
            mShowPendingPictureList = false;
            showTabPictureList();
        }

        private void initMainContentFragments() {
            // The child fragment manager can still hold children under these tags, for example
            // after state restoration. Removing them first keeps each tag tied to one fragment, so
            // findFragmentByTag returns the instances added below.
            removeOldMainContentFragments();

            FragmentManager fm = getChildFragmentManager();

            UploadViewFragment uploadFragment = UploadViewFragment.newInstance();
            SaleListViewFragment saleListFragment = SaleListViewFragment.newInstance();
            PictureListViewFragment pictureListFragment = PictureListViewFragment.newInstance();
            UserProfileViewFragment userProfileFragment = UserProfileViewFragment.newInstance();

            // commitNow runs the adds synchronously, so showTabUpload, called right after in the
            // constructor, can already find all four by tag. Allowing state loss avoids an
            // exception if the host's state was already saved.
            fm
                    .beginTransaction()
                    .add(MAIN_CONTENT, uploadFragment, TAG_MAIN_CONTENT_FRAGMENT_UPLOAD)
                    .add(MAIN_CONTENT, saleListFragment, TAG_MAIN_CONTENT_FRAGMENT_SALE_LIST)
                    .add(MAIN_CONTENT, pictureListFragment, TAG_MAIN_CONTENT_FRAGMENT_PICTURE_LIST)
                    .add(MAIN_CONTENT, userProfileFragment, TAG_MAIN_CONTENT_FRAGMENT_USER_PROFILE)
                    .commitNowAllowingStateLoss();
        }

        private void removeOldMainContentFragments() {
            FragmentManager fm = getChildFragmentManager();

            Fragment oldUploadFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_UPLOAD);
            Fragment oldSaleListFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_SALE_LIST);
            Fragment oldPictureListFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_PICTURE_LIST);
            Fragment oldUserProfileFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_USER_PROFILE);
            // A transaction is opened only when at least one old child exists, so a first launch
            // commits nothing here.
            if (oldUploadFragment != null
                    || oldSaleListFragment != null
                    || oldPictureListFragment != null
                    || oldUserProfileFragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                if (oldUploadFragment != null) {
                    ft.remove(oldUploadFragment);
                }
                if (oldSaleListFragment != null) {
                    ft.remove(oldSaleListFragment);
                }
                if (oldPictureListFragment != null) {
                    ft.remove(oldPictureListFragment);
                }
                if (oldUserProfileFragment != null) {
                    ft.remove(oldUserProfileFragment);
                }
                ft.commitNowAllowingStateLoss();
            }
        }

        private void showTabUpload() {
            FragmentManager fm = getChildFragmentManager();

            Fragment uploadFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_UPLOAD);
            Fragment saleListFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_SALE_LIST);
            Fragment pictureListFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_PICTURE_LIST);
            Fragment userProfileFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_USER_PROFILE);

            // Returns without touching visibility or tab state if any of the four children is
            // missing, for instance before initMainContentFragments has run.
            if (uploadFragment == null
                    || saleListFragment == null
                    || pictureListFragment == null
                    || userProfileFragment == null) {
                return;
            }

            // Exactly one child is shown and the other three hidden in one synchronous
            // transaction. They all share MAIN_CONTENT, so without the hides they would overlap.
            fm.beginTransaction()
                    .show(uploadFragment)
                    .hide(saleListFragment)
                    .hide(pictureListFragment)
                    .hide(userProfileFragment)
                    .commitNowAllowingStateLoss();

            // The selected flags mirror the transaction, so exactly the tab of the shown fragment
            // is marked selected.
            mTabUpload.setSelected(true);
            mTabSaleList.setSelected(false);
            mTabPictureList.setSelected(false);
            mTabUserProfile.setSelected(false);
        }

        private void showTabSaleList() {
            FragmentManager fm = getChildFragmentManager();

            Fragment uploadFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_UPLOAD);
            Fragment saleListFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_SALE_LIST);
            Fragment pictureListFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_PICTURE_LIST);
            Fragment userProfileFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_USER_PROFILE);
            // Returns early when the upload, sale list or profile fragment is not found. Otherwise
            // it shows the sale list and hides the rest.
            if (uploadFragment == null
                    || saleListFragment == null
                    || userProfileFragment == null) {
                return;
            }

            fm.beginTransaction()
                    .hide(uploadFragment)
                    .show(saleListFragment)
                    .hide(pictureListFragment)
                    .hide(userProfileFragment)
                    .commitNowAllowingStateLoss();

            mTabUpload.setSelected(false);
            mTabSaleList.setSelected(true);
            mTabPictureList.setSelected(false);
            mTabUserProfile.setSelected(false);
        }

        private void showTabPictureList() {
            FragmentManager fm = getChildFragmentManager();

            Fragment uploadFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_UPLOAD);
            Fragment saleListFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_SALE_LIST);
            Fragment pictureListFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_PICTURE_LIST);
            Fragment userProfileFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_USER_PROFILE);
            // Same lookup and early return as the other show methods, then it makes the picture
            // list the only visible child. Both a tab click and a pending request end here.
            if (uploadFragment == null
                    || saleListFragment == null
                    || userProfileFragment == null) {
                return;
            }

            fm.beginTransaction()
                    .hide(uploadFragment)
                    .hide(saleListFragment)
                    .show(pictureListFragment)
                    .hide(userProfileFragment)
                    .commitNowAllowingStateLoss();

            mTabUpload.setSelected(false);
            mTabSaleList.setSelected(false);
            mTabPictureList.setSelected(true);
            mTabUserProfile.setSelected(false);
        }

        private void showTabUserProfile() {
            FragmentManager fm = getChildFragmentManager();

            Fragment uploadFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_UPLOAD);
            Fragment saleListFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_SALE_LIST);
            Fragment pictureListFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_PICTURE_LIST);
            Fragment userProfileFragment = fm.findFragmentByTag(TAG_MAIN_CONTENT_FRAGMENT_USER_PROFILE);
            // Returns early under the same three-fragment check, then shows the profile fragment
            // alone and marks only its tab selected.
            if (uploadFragment == null
                    || saleListFragment == null
                    || userProfileFragment == null) {
                return;
            }

            fm.beginTransaction()
                    .hide(uploadFragment)
                    .hide(saleListFragment)
                    .hide(pictureListFragment)
                    .show(userProfileFragment)
                    .commitNowAllowingStateLoss();

            mTabUpload.setSelected(false);
            mTabSaleList.setSelected(false);
            mTabPictureList.setSelected(false);
            mTabUserProfile.setSelected(true);
        }

    }

}
