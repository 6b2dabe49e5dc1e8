/*
 * Hosts MainViewFragment as its preload fragment and acts as the routing target that other screens
 * reach through intents built by the static factories, each carrying at most one boolean extra.
 * Both a fresh launch (onCreate) and a re-delivered intent (onNewIntent) pass through
 * handleExtIntent. That method tries the signout, upload-list and picture-list handlers in that
 * order and stops at the first one whose extra is true. Signout clears the session and leaves for
 * sign-in. The upload list opens on top of this screen, and the picture list is shown by asking
 * the hosted fragment to switch tabs.
 */
package com.milera.hellorf.module.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.module.session.signin.SigninActivity;
import com.milera.hellorf.module.uploadimagelist.UploadImageListActivity;

public class MainActivity extends BaseActivity {

    /**
     * CLEAR_TOP together with SINGLE_TOP lets an existing instance of this activity receive the
     * intent through onNewIntent instead of being stacked again, so the signout extra is handled
     * there.
     */
    public static Intent signoutIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_SIGNOUT, true);
        return intent;
    }

    /**
     * Extra keys are read only by the matching handle methods below, and an absent key counts as
     * false.
     */
    private static final String EXTRA_SIGNOUT = "extra.Signout";

    public static Intent viewImageUploadListIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_VIEW_IMAGE_UPLOAD_LIST, true);
        return intent;
    }

    private static final String EXTRA_VIEW_IMAGE_UPLOAD_LIST = "extra.ViewImageUploadList";

    public static Intent viewPictureListIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_VIEW_PICTURE_LIST, true);
        return intent;
    }

    private static final String EXTRA_VIEW_PICTURE_LIST = "extra.ViewPictureList";

    /**
     * Plain launch with no extra, so handleExtIntent finds nothing to do. Unlike the factories
     * above it does not set FLAG_ACTIVITY_SINGLE_TOP.
     */
    public static Intent startIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return MainViewFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isAvailable() reports false, the launch intent's extras are not handled at
        // creation.
        if (!isAvailable()) {
            return;
        }

        handleExtIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is passed directly because getIntent() still returns the original launch
        // intent unless setIntent is called.
        handleExtIntent(intent);
    }

    /**
     * Returns true once a handler has acted. If an intent carried several extras, only the first
     * match in this order would run, so signout takes precedence over both navigation requests.
     */
    private boolean handleExtIntent(Intent intent) {
        if (handleSignout(intent)) {
            return true;
        }

        if (handleViewImageUploadList(intent)) {
            return true;
        }

        if (handleViewPictureList(intent)) {
            return true;
        }

        return false;
    }

    private boolean handleSignout(Intent intent) {
        boolean signout = intent.getBooleanExtra(EXTRA_SIGNOUT, false);
        if (!signout) {
            return false;
        }

        // *********** clear session ***********
        SessionManager.getInstance().setSession(null);

        // *********** to signin view ***********
        Intent startSignin = SigninActivity.startIntent(this);
        // The sign-in screen is started before finish() so the task is not left without a visible
        // activity.
        startActivity(startSignin);
        finish();

        return true;
    }

    private boolean handleViewImageUploadList(Intent intent) {
        boolean viewImageUploadList = intent.getBooleanExtra(EXTRA_VIEW_IMAGE_UPLOAD_LIST, false);
        if (!viewImageUploadList) {
            return false;
        }

        // *********** to image upload list view ***********
        Intent uploadListIntent = UploadImageListActivity.startIntent(this);
        // This activity is not finished, so returning from the upload list comes back to the main
        // view.
        startActivity(uploadListIntent);

        return true;
    }

    private boolean handleViewPictureList(Intent intent) {
        boolean viewPictureList = intent.getBooleanExtra(EXTRA_VIEW_PICTURE_LIST, false);
        if (!viewPictureList) {
            return false;
        }

        // *********** to picture list view ***********
        MainViewFragment fragment;
        try {
            // The cast and the call sit inside the try, so a missing or different preload fragment
            // only prints a stack trace and the intent still counts as handled.
            fragment = (MainViewFragment) findPreloadFragment();
            fragment.showPendingPictureList();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return true;
    }


}
