/*
 * Binds the DALDAZO sent by the web to the current account. It validates the same two fields as
 * SwitchAccountHandler, then calls the presenter's tryBindDALDAZO; on success it stores the
 * DALDAZO with its social id, logs WEB_LOGINED and replies success, and on failure it logs and
 * forwards the presenter's error. Apart from log tags, only the presenter method and the event
 * name differ from the account switch flow.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.social.daldazo.CGDaldazoPresenter;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import daldazo.DaldazoEventLogger;
import jsbridge.BridgeResponder;
import logging.Logger2;
import webbridge.CallbackUtil;
import webbridge.JsonUtil;

/**
 * 尝试绑定 Web 传入的 DALDAZO
 */
public class TryBindHandler implements BridgeHandler {

    /**
     * Same input rule as SwitchAccountHandler. An empty daldazo or access_token gives
     * DALDAZO_INVALID_PARAMS without calling the presenter.
     */
    @Override
    public void handle(JsonObject json, final BridgeResponder responder) {

        String daldazo = JsonUtil.getJsonString(json, "daldazo");
        String accessToken = JsonUtil.getJsonString(json, "access_token");
        if (TextUtils.isEmpty(daldazo) || TextUtils.isEmpty(accessToken)) {
            // TextUtils.isEmpty treats null and zero-length strings alike, so both count as
            // missing.
            CGSDKError errResult = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
            Logger2.error("TryBindHandler", "handle", "error：", errResult);
            CallbackUtil.callbackError(responder, errResult);
            return;
        }

        // The responder is answered from this callback, after handle has returned.
        CGDaldazoPresenter.getInstance().tryBindDALDAZO(daldazo, accessToken, new CGResultCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger2.info("TryBindHandler", "tryBindDALDAZO", " daldazo：" + daldazo);
                // Defaults to an empty string when the response is null; optString gives an empty
                // string for a missing cgs_social_id.
                String social_id = "";
                if (jsonObject != null) {
                    social_id = jsonObject.optString("cgs_social_id");
                }
                // Data is saved before WEB_LOGINED is logged and success is replied.
                CGDaldazoPresenter.getInstance().saveDaldazoData(daldazo, social_id);

                JsonObject obj = new JsonObject();
                obj.addProperty("daldazo", daldazo);
                // The event carries only the daldazo value; the access token is not logged.
                DaldazoEventLogger.getInstance().logEvent("WEB_LOGINED", obj);
                CallbackUtil.callbackSuccess(responder, null);
            }

            @Override
            public void onFailed(CGError errResult) {
                // A null error is logged as DALDAZO_OTHER_MODULE_NOT_INSTALL with a context note.
                // The responder receives errResult unchanged.
                CGSDKError error = null;
                if (errResult != null) {
                    error = CGSDKError.createError(errResult);
                } else {
                    error = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_OTHER_MODULE_NOT_INSTALL);
                }
                if (errResult == null) {
                    error.setUniContext("tryBindDALDAZO error is null");
                }
                Logger2.error("TryBindHandler", "tryBindDALDAZO", " error：", error);
                CallbackUtil.callbackCgError(responder, errResult);
            }
        });
    }
}
