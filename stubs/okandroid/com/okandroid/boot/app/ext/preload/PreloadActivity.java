// Stand-in for okandroid's preload activity: hosts the preload fragment, which gets back first.
package com.okandroid.boot.app.ext.preload;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.okandroid.boot.util.AvailableUtil;

public abstract class PreloadActivity extends AppCompatActivity {

    private static final String TAG_PRELOAD_FRAGMENT = "okandroid.PreloadFragment";

    private boolean mAppCompatResumed;

    protected abstract PreloadFragment createPreloadFragment();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (findPreloadFragment() == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, createPreloadFragment(), TAG_PRELOAD_FRAGMENT)
                    .commitNow();
        }
    }

    @Nullable
    protected PreloadFragment findPreloadFragment() {
        return (PreloadFragment) getSupportFragmentManager().findFragmentByTag(TAG_PRELOAD_FRAGMENT);
    }

    public boolean isAvailable() {
        return AvailableUtil.isAvailable(this);
    }

    public boolean isAppCompatResumed() {
        return mAppCompatResumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAppCompatResumed = true;
    }

    @Override
    protected void onPause() {
        mAppCompatResumed = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        PreloadFragment fragment = findPreloadFragment();
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
