// Stand-in for the Weixin callback screen of the third-party sign-in service: it just finishes.
package com.okandroid.share.weixin;

import android.app.Activity;
import android.os.Bundle;

public class ShareWXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
