/*
 * Looks up one value from the core_fpcs_config entry by a key the web supplies and returns it as a
 * single-property object. Checks run in order: a null argument or empty key gives
 * DALDAZO_INVALID_PARAMS, a missing config gives DALDAZO_INVALID_FPCS_CONFIG, and a key that
 * resolves to null gives DALDAZO_INVALID_PARAMS again.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.utils.JsonPath;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import jsbridge.BridgeResponder;
import webbridge.CallbackUtil;

/**
 * 获取 FPCS 信息
 */
public class GetFpcsHandler implements BridgeHandler {

    @Override
    public void handle(JsonObject jsonObject, final BridgeResponder responder) {
        if (jsonObject == null) {
        //参数错误
            CGSDKError errResult = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
            CallbackUtil.callbackError(responder, errResult);
            return;
        }

        // Created up front but filled only on the success path.
        JsonObject retObj = new JsonObject();
        // key must be non-empty. An empty key gives DALDAZO_INVALID_PARAMS.
        String key = jsonObject.has("key") && !jsonObject.get("key").isJsonNull() ? jsonObject.get("key").getAsString() : null;
        if (TextUtils.isEmpty(key)) {
        //参数错误
            CGSDKError errResult = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
            CallbackUtil.callbackError(responder, errResult);
            return;
        }
        JSONObject fpcsConfig = (JSONObject) ContextConstantUtils.getNormalKV("core_fpcs_config");
        if (fpcsConfig == null) {
        //FPCS_CONFIG配置参数错误
            CGSDKError errResult = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_FPCS_CONFIG);
            CallbackUtil.callbackError(responder, errResult);
            return;
        }
        // Any exception during lookup or conversion is reported as DALDAZO_INVALID_FPCS_CONFIG.
        try {
            // JsonPath.get resolves key inside fpcsConfig; a null result means nothing was found
            // there.
            Object result = JsonPath.get(fpcsConfig, key);
            if (result == null) {
            //参数错误
                CGSDKError errResult = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
                CallbackUtil.callbackError(responder, errResult);
                return;
            }
            // The reply keeps the caller's key string as its property name, so key "x" comes back
            // as {"x": <value converted by JsonPath.toJsonElement>}.
            retObj.add(key, JsonPath.toJsonElement(result));
            CallbackUtil.callbackSuccess(responder, retObj);
        } catch (Exception e) {
        //FPCS_CONFIG配置参数错误
            CGSDKError errResult = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_FPCS_CONFIG);
            CallbackUtil.callbackError(responder, errResult);
        }
    }

}
