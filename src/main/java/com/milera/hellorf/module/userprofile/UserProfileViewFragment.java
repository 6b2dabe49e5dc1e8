/*
 * Builds the signed-in user's profile screen. The fragment's preload hook creates a helper that
 * puts the session user's name in the app bar, shows a line with the app label and version, and
 * wires four rows to feedback, customer service, about-us and sign-out actions. Customer service
 * and about-us both open AssetsHtmlContentActivity with a different asset path and title, and
 * feedback opens FeedbackActivity. Sign-out asks for confirmation before starting MainActivity's
 * sign-out intent. Each action first rechecks that the fragment and its host activity are still
 * available, because clicks and dialog buttons fire after the view was built.
 */
package com.milera.hellorf.module.userprofile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.app.BaseFragment;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.assetshcv.AssetsHtmlContentActivity;
import com.milera.hellorf.module.feedback.FeedbackActivity;
import com.milera.hellorf.module.main.MainActivity;

public class UserProfileViewFragment extends BaseFragment implements UserProfileView {

    /**
     * Creates the fragment with an empty arguments bundle; the screen takes no input because it
     * reads the user from SessionManager when its content is built.
     */
    public static UserProfileViewFragment newInstance() {
        Bundle args = new Bundle();
        UserProfileViewFragment fragment = new UserProfileViewFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Supplies the proxy used by the preload base class; getDefaultViewProxy casts back to this
     * type, so the two must stay in step.
     */
    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new UserProfileViewProxy(this);
    }

    @Nullable
    @Override
    public UserProfileViewProxy getDefaultViewProxy() {
        return (UserProfileViewProxy) super.getDefaultViewProxy();
    }

    private Content mContent;

    /**
     * Closes any helper left from an earlier call before building a new one, so repeated preload
     * callbacks leave only the newest content in mContent.
     */
    @Override
    protected void showPreloadContentView(@NonNull final Activity ownerActivity, @NonNull final LayoutInflater inflater, @NonNull final ViewGroup contentHolder) {
        IOUtil.closeQuietly(mContent);
        mContent = new Content(ownerActivity, inflater, contentHolder);
    }

    /**
     * Holds the inflated profile layout and its click handlers. As an inner class it calls back
     * into the enclosing fragment for availability checks and startActivity.
     */
    private class Content extends PreloadFragment.PreloadSubViewHelper {

        public Content(Activity ownerActivity, LayoutInflater inflater, ViewGroup contentHolder) {
            // Java runs the field initializers and the instance block below after this super call
            // returns and before the next statement, so mAppBar and the row views are already
            // looked up from mRootView when the body uses them.
            super(ownerActivity, inflater, contentHolder, R.layout.hellorf_user_profile_view);

            // Shows the session user's name only while the session is valid; otherwise the title
            // is set to null.
            mAppBar.setTitleText(SessionManager.getInstance().isSessionValid()
                    ? SessionManager.getInstance().getSession().hellorfUser.name
                    : null);
            mAppInfo.setText(createAppInfo(ownerActivity));

            mItemFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    directToFeedbackView();
                }
            });
            mItemCustomerService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    directToCustomerServiceView();
                }
            });
            mItemAboutUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    directToAboutUsView();
                }
            });
            mItemSignout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signout();
                }
            });
        }

        private final AppBar mAppBar = new AppBar(mRootView);
        private final TextView mAppInfo;
        private final View mItemFeedback;
        private final View mItemCustomerService;
        private final View mItemAboutUs;
        private final View mItemSignout;

        {
            // Runs during construction, in textual order after the field initializers, which is
            // why these final fields can be assigned here instead of in the constructor body.
            mAppInfo = ViewUtil.findViewByID(mRootView, R.id.app_info);
            mItemFeedback = ViewUtil.findViewByID(mRootView, R.id.item_feedback);
            mItemCustomerService = ViewUtil.findViewByID(mRootView, R.id.item_customer_service);
            mItemAboutUs = ViewUtil.findViewByID(mRootView, R.id.item_about_us);
            mItemSignout = ViewUtil.findViewByID(mRootView, R.id.item_signout);
        }

        /**
         * Joins the application label from the manifest, a space and a fixed version literal. An
         * app labelled Foo gives "Foo V1.2.61". The installed package version is not read.
         */
        private String createAppInfo(final Context context) {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            final CharSequence applicationName = applicationInfo.loadLabel(pm);
            final StringBuilder sb = new StringBuilder();
            sb.append(applicationName);
            sb.append(" ");
            sb.append("V1.2.61");
            return sb.toString();
        }

        /**
         * Returns false without navigating if the fragment or its host activity is no longer
         * available, and true once FeedbackActivity has been started; the click listener ignores
         * the result.
         */
        private boolean directToFeedbackView() {
            if (!isAvailable()) {
                return false;
            }

            FragmentActivity activity = SystemUtil.getActivityFromFragment(UserProfileViewFragment.this);

            if (!AvailableUtil.isAvailable(activity)) {
                return false;
            }

            UserProfileViewFragment.this.startActivity(FeedbackActivity.startIntent(
                    activity
            ));
            return true;
        }


        private boolean directToAboutUsView() {
            if (!isAvailable()) {
                return false;
            }

            FragmentActivity activity = SystemUtil.getActivityFromFragment(UserProfileViewFragment.this);

            if (!AvailableUtil.isAvailable(activity)) {
                return false;
            }

            // Opens the bundled HTML page at asset path hellorf/about_us with the title "About
            // us". directToCustomerServiceView differs only in its path and title.
            UserProfileViewFragment.this.startActivity(AssetsHtmlContentActivity.startIntent(
                    activity,
                    "hellorf/about_us",
                    "关于我们"
            ));
            return true;
        }

        private boolean directToCustomerServiceView() {
            if (!isAvailable()) {
                return false;
            }

            FragmentActivity activity = SystemUtil.getActivityFromFragment(UserProfileViewFragment.this);

            if (!AvailableUtil.isAvailable(activity)) {
                return false;
            }

            UserProfileViewFragment.this.startActivity(AssetsHtmlContentActivity.startIntent(
                    activity,
                    "hellorf/customer_service",
                    "客服中心"
            ));
            return true;
        }

        /**
         * Only shows a confirmation dialog titled "Sign out". Nothing changes until the positive
         * button is pressed, and the "Cancel" button just dismisses the dialog.
         */
        private void signout() {
            if (!isAvailable()) {
                return;
            }

            FragmentActivity activity = SystemUtil.getActivityFromFragment(UserProfileViewFragment.this);

            if (!AvailableUtil.isAvailable(activity)) {
                return;
            }

            new AlertDialog.Builder(activity)
                    .setTitle("退出登录")
                    .setPositiveButton("退出登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            signoutImmediately();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show()
            ;
        }

        /**
         * Rechecks availability because it runs from the dialog's button, possibly after the
         * fragment was detached. It then hands sign-out to the intent built by
         * MainActivity.signoutIntent.
         */
        private void signoutImmediately() {
            if (!isAvailable()) {
                return;
            }

            FragmentActivity activity = SystemUtil.getActivityFromFragment(UserProfileViewFragment.this);

            if (!AvailableUtil.isAvailable(activity)) {
                return;
            }

            UserProfileViewFragment.this.startActivity(MainActivity.signoutIntent(activity));
        }

    }
}
