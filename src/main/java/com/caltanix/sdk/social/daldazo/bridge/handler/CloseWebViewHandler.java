/*
 * Closes the DALDAZO web activity on request, logs CLOSE_WEB_PAGE and replies success.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import android.app.Activity;

import com.caltanix.sdk.social.daldazo.CGDaldazoPresenter;
import com.google.gson.JsonObject;

import daldazo.DaldazoEventLogger;
import jsbridge.BridgeResponder;
import sdk.sidweb.WebSdkBridge;
import webbridge.CallbackUtil;

/**
 * 关闭 web
 */
public class CloseWebViewHandler implements BridgeHandler {

    @Override
    public void handle(JsonObject arg, BridgeResponder responder) {
        Activity act = WebSdkBridge.getActivity();
        if (act != null) {
            // The presenter's web view flag is cleared before finish, so it already reads false
            // while the activity is still being torn down.
            CGDaldazoPresenter.getInstance().setWebViewFlag(false);
            act.finish();
        }
        // Logged and answered even when no activity exists.
        DaldazoEventLogger.getInstance().logEvent("CLOSE_WEB_PAGE", new JsonObject());
        CallbackUtil.callbackSuccess(responder, null);
    }
}
