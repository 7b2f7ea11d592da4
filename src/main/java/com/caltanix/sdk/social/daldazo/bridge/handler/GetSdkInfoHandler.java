/*
 * Replies with SDK details from SdkInfoProvider for the current DALDAZO activity as a JSON object,
 * ignoring the argument.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import com.google.gson.JsonObject;

import com.caltanix.sdk.webviewutil.JsonUtils;
import jsbridge.BridgeResponder;
import sdk.sidweb.WebSdkBridge;
import webbridge.CallbackUtil;
import webinfo.SdkInfoProvider;

/**
 * 获取 SDK 信息
 */
public class GetSdkInfoHandler implements BridgeHandler {

    @Override
    public void handle(JsonObject arg, BridgeResponder responder) {
        CallbackUtil.callbackSuccess(responder, JsonUtils.toJsonObject(SdkInfoProvider.get(WebSdkBridge.getActivity())));
    }
}
