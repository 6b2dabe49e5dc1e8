/*
 * Hosts the sign-in-and-bind screen in a SigninAndBindViewFragment. startIntent packs the
 * third-party id and site id into the intent extras with SigninAndBindView.Params.create, and the
 * fragment's Content reads them back from the activity intent.
 */
package com.milera.hellorf.module.session.signinandbind;

import android.content.Context;
import android.content.Intent;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.milera.hellorf.app.BaseActivity;

public class SigninAndBindActivity extends BaseActivity {

    public static Intent startIntent(Context context,
                                     String thirdId,
                                     String siteId) {
        Intent intent = new Intent(context, SigninAndBindActivity.class);
        intent.putExtras(SigninAndBindView.Params.create(thirdId, siteId));
        return intent;
    }

    @Override
    protected PreloadFragment createPreloadFragment() {
        return SigninAndBindViewFragment.newInstance();
    }
}
