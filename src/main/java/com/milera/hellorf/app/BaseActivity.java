/*
 * Common base for the app's activities; it adds nothing to PreloadActivity.
 */
package com.milera.hellorf.app;

import com.okandroid.boot.app.ext.preload.PreloadActivity;

public abstract class BaseActivity extends PreloadActivity {
}
