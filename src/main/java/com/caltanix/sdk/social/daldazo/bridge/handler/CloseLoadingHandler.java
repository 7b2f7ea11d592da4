/*
 * Tells the current DALDAZO activity that the web page has finished loading, then replies success.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import com.caltanix.sdk.social.daldazo.ui.DALDAZOActivity;
import com.google.gson.JsonObject;

import jsbridge.BridgeResponder;
import sdk.sidweb.WebSdkBridge;
import webbridge.CallbackUtil;

/**
 * Web 加载完毕，回调给 SDK
 */
public class CloseLoadingHandler implements BridgeHandler {

    @Override
    public void handle(JsonObject arg, BridgeResponder responder) {
        DALDAZOActivity context = WebSdkBridge.getActivity();
        // With no current activity the notification is skipped, but success is still returned.
        if (context != null) {
            context.notifyWebShown();
        }
        CallbackUtil.callbackSuccess(responder, null);
    }
}
