/*
 * Refreshes the page address for the web: it asks the presenter to refetch the account key and, on
 * success, replies with the current webUrl, logging REFRESH_DALDAZO_WEBURL on both outcomes.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import com.caltanix.sdk.CGResultCallbackV2;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.social.daldazo.CGDaldazoPresenter;
import com.caltanix.sdk.social.daldazo.DALDAZOConstants;
import com.google.gson.JsonObject;

import daldazo.DaldazoEventLogger;
import jsbridge.BridgeResponder;
import webbridge.CallbackUtil;

/**
 * 刷新web页面地址
 */
public class RefreshWebUrlHandler implements BridgeHandler {
    /**
     * Refetches the account key, then returns DALDAZOConstants.webUrl as web_url. The value is read
     * only after fetchAccountKey succeeds.
     */
    @Override
    public void handle(JsonObject arg, final BridgeResponder responder) {
        CGDaldazoPresenter.getInstance().fetchAccountKey(new CGResultCallbackV2<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                JsonObject retObj = new JsonObject();
                // Gson's addProperty stores a null webUrl as JSON null rather than dropping the
                // key.
                retObj.addProperty("web_url", DALDAZOConstants.webUrl);
                DaldazoEventLogger.getInstance().logEvent("REFRESH_DALDAZO_WEBURL", retObj);
                CallbackUtil.callbackSuccess(responder, retObj);
            }

            @Override
            public void onFailed(CGSDKError error) {
                JsonObject retObj = new JsonObject();
                // The failure path logs the same event name with an empty object, so only the
                // missing web_url tells it apart in the log.
                DaldazoEventLogger.getInstance().logEvent("REFRESH_DALDAZO_WEBURL", retObj);
                CallbackUtil.callbackError(responder, error);
            }
        });
    }
}
