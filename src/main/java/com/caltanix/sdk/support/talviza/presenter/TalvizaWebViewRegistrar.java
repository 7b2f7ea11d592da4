package com.caltanix.sdk.support.talviza.presenter;

import com.caltanix.sdk.support.talviza.view.TalvizaActivity;
import com.caltanix.sdk.webview.CGSWebView;

/**
 * The Talviza screen's own bridge handlers, besides those every CGSWebView registers: the page says it
 * is ready to show (talviza_showView) or asks to close (talviza_closeView). Each answers the page
 * with {"success":"1"}.
 */
public class TalvizaWebViewRegistrar {

    private static final String OK = "{\"success\":\"1\"}";

    private final TalvizaActivity activity;

    public TalvizaWebViewRegistrar(TalvizaActivity activity) {
        this.activity = activity;
    }

    public void registerMethods(CGSWebView webView) {
        webView.registerHandler("talviza_showView", (data, responder) -> {
            activity.showHelp();
            responder.respond(OK);
        });
        webView.registerHandler("talviza_closeView", (data, responder) -> {
            responder.respond(OK);
            activity.closeHelp();
        });
    }
}
