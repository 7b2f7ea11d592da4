/*
 * Tears down the web chat activity by calling the superclass onDestroy and then, only if a WebView
 * exists, clearing its cache and history, removing its children and destroying it.
 */
package com.caltanix.sdk.support.helpshift;

import android.app.Activity;
import android.webkit.WebView;

public abstract class WebChatActivityOnDestroy extends Activity {
    public static void onDestroy(CGHSWebChatActivity activity) {
        CGHSWebChatActivity.callSuperOnDestroy(activity);
        WebView webView = activity.webView;
        if (webView != null) {
            CGHSWebChatActivity.clearWebViewCache(webView, true);
            CGHSWebChatActivity.clearWebViewHistory(activity.webView);
            CGHSWebChatActivity.removeAllWebViewChildren(activity.webView);
            // Destroy comes last because a WebView must not be used after destroy.
            CGHSWebChatActivity.destroyWebView(activity.webView);
        }
    }
}
