/*
 * Shows the result of a review for the session user. Content reads the user's is_pass value once,
 * when it is built, and chooses a logo, title and detail text; for the value 1 it only shows a
 * toast. The app bar's more button signs out: it clears the session, redirects to sign-in and
 * finishes the activity. The edit-info button, visible only for value 2, marks the user as not
 * perfect, notifies session listeners and reopens sign-in with a redirect. WaitUserPassViewProxy
 * handles preload data, and showPreloadContentView builds a new Content each time it runs.
 */
package com.milera.hellorf.module.session.waituserpass;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.lang.Log;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.AppBar;
import com.milera.hellorf.module.session.BaseSessionViewFragment;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.util.ToastUtil;

public class WaitUserPassViewFragment extends BaseSessionViewFragment implements WaitUserPassView {
    /**
     * The arguments bundle is left empty; nothing in this class reads from it.
     */
    public static WaitUserPassViewFragment newInstance() {
        Bundle args = new Bundle();
        WaitUserPassViewFragment fragment = new WaitUserPassViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new WaitUserPassViewProxy(this);
    }

    @Override
    @Nullable
    public WaitUserPassViewProxy getDefaultViewProxy() {
        // The cast relies on newDefaultViewProxy producing a WaitUserPassViewProxy; the annotation
        // allows null, so callers must check.
        return (WaitUserPassViewProxy) super.getDefaultViewProxy();
    }

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup containerView) {
        // Any earlier Content is closed before it is replaced, so repeated calls don't leave an
        // old helper open; on the first call mContent is still null.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, containerView);
    }

    //==============================================================================================
    private Content mContent;

    //==============================================================================================
    private boolean signout() {
        // Returns false without touching the session if the fragment or its activity is
        // unavailable. Otherwise it returns the result of directToSigninView.
        if (!isAvailable()) {
            return false;
        }

        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }

        // The session is cleared before the redirect, and finish runs last, so the activity is
        // still alive while directToSigninView runs.
        SessionManager.getInstance().setSession(null);
        boolean result = directToSigninView();
        activity.finish();
        return result;
    }

    //==============================================================================================
    private class Content extends PreloadFragment.PreloadSubViewHelper {
        /**
         * Field initializers run after the super constructor, so mRootView here is whatever that
         * constructor has set.
         */
        private final AppBar mAppBar = new AppBar(mRootView);
        private final ImageView mTipMessageLogo;
        private final TextView mTipMessageTitle;
        private final TextView mTipMessageDetail;
        private final View mEditUserInfo;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup containerView) {
            super(activity, inflater, containerView, R.layout.hellorf_session_wait_user_pass_view);

            mAppBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callActivityBackPressed();
                }
            });
            mAppBar.setOnMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The boolean result of signout is ignored; a failed check simply does
                    // nothing.
                    signout();
                }
            });

            mTipMessageLogo = ViewUtil.findViewByID(mRootView, R.id.tip_message_logo);
            mTipMessageTitle = ViewUtil.findViewByID(mRootView, R.id.tip_message_title);
            mTipMessageDetail = ViewUtil.findViewByID(mRootView, R.id.tip_message_detail);
            mEditUserInfo = ViewUtil.findViewByID(mRootView, R.id.edit_user_info);

            // The user is read once, at construction; later session changes don't refresh these
            // views.
            SessionManager.Session.HellorfUser hellorfUser = SessionManager.getInstance().getSession().hellorfUser;

            // A null logo means the tip views keep their layout defaults; detail starts empty so
            // the branches below can append to it.
            Integer logo = null;
            String title = null;
            String detail = "";

            // With is_pass 1 a toast shows and the tip views are left unfilled. With 2 the fail
            // logo, title and reason show, along with the edit button. Any other value, including
            // 0, shows the success logo and title plus each message line.
            switch (hellorfUser.is_pass) {
                case 1: {
                    logo = null;
                    title = null;
                    detail = null;

                    ToastUtil.show("信息已通过审核，请重新打开应用.");

                    mEditUserInfo.setVisibility(View.GONE);
                } break;

                case 2: {
                    logo = R.drawable.hellorf_ic_tip_action_fail;
                    title = "很遗憾，未能通过审核";

                    if (hellorfUser.reason != null) {
                        // When reason is "X", detail ends up "X"; when reason is null, detail
                        // stays empty.
                        detail += hellorfUser.reason;
                        detail += "";
                    }

                    mEditUserInfo.setVisibility(View.VISIBLE);
                } break;

                default: {
                    logo = R.drawable.hellorf_ic_tip_action_success;
                    title = "信息提交成功!";

                    if (hellorfUser.message != null && !hellorfUser.message.isEmpty()) {
                        // Each message is followed by a newline; for example ["a","b"] yields
                        // "a\nb\n".
                        for (String message : hellorfUser.message) {
                            detail += message;
                            detail += "\n";
                        }
                    }

                    mEditUserInfo.setVisibility(View.GONE);
                } break;
            }

            // Title and detail are set only together with the logo, so the value-1 case leaves all
            // three views untouched.
            if (logo != null) {
                mTipMessageLogo.setImageResource(logo);
                mTipMessageTitle.setText(title);
                mTipMessageDetail.setText(detail);
            }

            mEditUserInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is read at click time, since the fragment may be detached by
                    // then.
                    Activity activity = getActivity();
                    if (activity == null) {
                        Log.d("activity is null");
                        return;
                    }

                    SessionManager.Session session = SessionManager.getInstance().getSession();
                    if (session == null || session.hellorfUser == null/*不该出现的情况*/) {
                        Log.d("session not found");
                        return;
                    }
                    // The user is marked as not perfect, and listeners are notified before sign-in
                    // starts, so they see the change first. Then this activity finishes so it
                    // doesn't stay under sign-in.
                    session.hellorfUser.perfect = false;

                    SessionManager.getInstance().notifySessionChanged();
                    activity.startActivity(SigninActivity.startIntentWithRedirect(activity));
                    activity.finish();
                }
            });
        }
    }
}
