/*
 * Launch point for the third-party signup screen: it packs the third-party id and site id into the
 * intent extras and shows SignupWithThirdViewFragment as the screen's content.
 */
package com.milera.hellorf.module.session.signupwiththird;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class SignupWithThirdActivity extends BaseActivity {

    /**
     * Use this to start the screen; the fragment's Content reads both ids back through Params from
     * the activity's intent extras.
     */
    public static Intent startIntent(Context context, String thirdId, String siteId) {
        Intent intent = new Intent(context, SignupWithThirdActivity.class);
        intent.putExtras(SignupWithThirdView.Params.create(thirdId, siteId));
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return SignupWithThirdViewFragment.newInstance();
    }

}
