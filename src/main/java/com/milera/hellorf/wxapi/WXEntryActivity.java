/*
 * Places the library's Weixin entry activity under this app's package, unchanged.
 */
package com.milera.hellorf.wxapi;

import com.okandroid.share.weixin.ShareWXEntryActivity;

/**
 * The empty body means all behavior is inherited from ShareWXEntryActivity.
 */
public class WXEntryActivity extends ShareWXEntryActivity {
}
