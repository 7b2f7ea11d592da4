/*
 * Switches the current account to the DALDAZO sent by the web. After validating daldazo and
 * access_token it calls the presenter's changeDALDAZO; on success it saves the DALDAZO with its
 * social id, logs CHANGE_LOGINED and replies success, and on failure it logs and forwards the
 * presenter's error. The reply is sent from the presenter callback, so handle returns before the
 * web hears back.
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
 * 把当前 DALDAZO 切换为 Web 传入的 DALDAZO
 */
public class SwitchAccountHandler implements BridgeHandler {

    /**
     * Both daldazo and access_token must be non-empty. Otherwise DALDAZO_INVALID_PARAMS is returned
     * and the presenter is never called.
     */
    @Override
    public void handle(JsonObject json, final BridgeResponder responder) {

        String daldazo = JsonUtil.getJsonString(json, "daldazo");
        String accessToken = JsonUtil.getJsonString(json, "access_token");
        if (TextUtils.isEmpty(daldazo) || TextUtils.isEmpty(accessToken)) {
            // The error is logged and returned at once; no presenter call or event log follows.
            CGSDKError errResult = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
            Logger2.error("SwitchAccountHandler", "handle", "error：", errResult);
            CallbackUtil.callbackError(responder, errResult);
            return;
        }

        // daldazo is read inside the callback; it is effectively final, which the anonymous class
        // requires.
        CGDaldazoPresenter.getInstance().changeDALDAZO(daldazo, accessToken, new CGResultCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject response) {
                Logger2.info("SwitchAccountHandler", "SwitchAccountHandler", "SwitchAccountHandler changeDALDAZO daldazo：" + daldazo);
                // social_id starts as an empty string, and optString also yields an empty string
                // when cgs_social_id is absent, so saveDaldazoData never receives null from here.
                String social_id = "";
                if (response != null) {
                    social_id = response.optString("cgs_social_id");
                }
                // Saving happens before the event log and the success reply.
                CGDaldazoPresenter.getInstance().saveDaldazoData(daldazo, social_id);

                JsonObject obj = new JsonObject();
                obj.addProperty("daldazo", daldazo);
                DaldazoEventLogger.getInstance().logEvent("CHANGE_LOGINED", obj);
                CallbackUtil.callbackSuccess(responder, null);
            }

            @Override
            public void onFailed(CGError errResult) {
                // A null error is logged as DALDAZO_OTHER_MODULE_NOT_INSTALL with a context note.
                // The responder still receives errResult as given.
                CGSDKError error = null;
                if (errResult != null) {
                    // The wrapped error is used only for the log line below.
                    error = CGSDKError.createError(errResult);
                } else {
                    error = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_OTHER_MODULE_NOT_INSTALL);
                }
                if (errResult == null) {
                    error.setUniContext("trySwitchDALDAZO error is null");
                }
                Logger2.error("SwitchAccountHandler", "SwitchAccountHandler", "SwitchAccountHandler changeDALDAZO error：", error);
                CallbackUtil.callbackCgError(responder, errResult);
            }
        });
    }
}
