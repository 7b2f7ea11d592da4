/*
 * Runs the web chat activity's creation steps in order: the superclass onCreate, then the layout
 * "dd_webview_borf_dialog" found by name, then views, web view setup, listeners and finally the
 * chat load.
 */
package com.caltanix.sdk.support.helpshift;

import android.app.Activity;
import android.os.Bundle;

import com.caltanix.sdk.utils.ResourceUtils;

public abstract class WebChatActivityOnCreate extends Activity {
    public static void onCreate(CGHSWebChatActivity activity, Bundle savedInstanceState) {
        CGHSWebChatActivity.callSuperOnCreate(activity, savedInstanceState);
        CGHSWebChatActivity.callSetContentView(activity, ResourceUtils.getLayoutId(activity, "dd_webview_borf_dialog"));
        // Views are looked up only after the layout is set, and the chat loads only once the web
        // view and listeners are ready.
        CGHSWebChatActivity.initViews(activity);
        CGHSWebChatActivity.setUpWebView(activity);
        CGHSWebChatActivity.setUpListeners(activity);
        CGHSWebChatActivity.loadChat(activity);
    }
}
