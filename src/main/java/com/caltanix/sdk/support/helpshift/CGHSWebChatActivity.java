/*
 * An Android activity that shows a web chat page with a close button, while its onCreate and
 * onDestroy bodies live in other classes. Those classes reach this activity through the static
 * package-level steps here: setting the layout, finding views, configuring the web view, wiring
 * the close button, loading the page and tearing the web view down.
 */
package com.caltanix.sdk.support.helpshift;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltanix.sdk.utils.ResourceUtils;

/**
 * The Helpshift web chat page (CGHelpshiftHelper.showFaqsWithWebView): a web view on the page named
 * by the "url" extra, and a close button. Its life cycle bodies are WebChatActivityOnCreate and
 * WebChatActivityOnDestroy, which call the steps below in order.
 */
public class CGHSWebChatActivity extends Activity {

    public static final String EXTRA_URL = "url";

    public WebView webView;
    private View closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WebChatActivityOnCreate.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        WebChatActivityOnDestroy.onDestroy(this);
    }

    /**
     * super.onCreate can only be written inside this class, so code elsewhere reaches Activity's
     * own onCreate through this wrapper; Android throws if an activity's onCreate never reaches
     * it.
     */
    static void callSuperOnCreate(CGHSWebChatActivity activity, Bundle savedInstanceState) {
        activity.superOnCreate(savedInstanceState);
    }

    static void callSuperOnDestroy(CGHSWebChatActivity activity) {
        activity.superOnDestroy();
    }

    private void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void superOnDestroy() {
        super.onDestroy();
    }

    static void callSetContentView(CGHSWebChatActivity activity, int layoutId) {
        activity.setContentView(layoutId);
    }

    /**
     * Must follow callSetContentView: before a layout is set, findViewById finds nothing, and
     * setUpWebView and setUpListeners would then fail on null views.
     */
    static void initViews(CGHSWebChatActivity activity) {
        activity.webView = activity.findViewById(ResourceUtils.getId(activity, "dd_webchat_web_view"));
        activity.closeButton = activity.findViewById(ResourceUtils.getId(activity, "dd_webchat_close"));
    }

    static void setUpWebView(CGHSWebChatActivity activity) {
        activity.webView.getSettings().setJavaScriptEnabled(true);
        activity.webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this web view rather than handing them
        // to a browser.
        activity.webView.setWebViewClient(new WebViewClient());
    }

    static void setUpListeners(CGHSWebChatActivity activity) {
        activity.closeButton.setOnClickListener(v -> activity.finish());
    }

    /**
     * Runs after setUpWebView so that JavaScript and DOM storage are already on when the chat page
     * loads.
     */
    static void loadChat(CGHSWebChatActivity activity) {
        activity.webView.loadUrl(activity.getIntent().getStringExtra(EXTRA_URL));
    }

    static void clearWebViewCache(WebView webView, boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    static void clearWebViewHistory(WebView webView) {
        webView.clearHistory();
    }

    static void removeAllWebViewChildren(WebView webView) {
        webView.removeAllViews();
    }

    /**
     * A destroyed web view must not be used again, so this is the last teardown step.
     */
    static void destroyWebView(WebView webView) {
        webView.destroy();
    }
}
