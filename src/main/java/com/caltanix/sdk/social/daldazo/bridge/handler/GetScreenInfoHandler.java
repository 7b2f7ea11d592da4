/*
 * Replies with screen details from ScreenInfoProvider for the current DALDAZO activity, converted
 * to a JSON object; the argument is ignored and no error path exists here.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import com.google.gson.JsonObject;

import com.caltanix.sdk.webviewutil.JsonUtils;
import jsbridge.BridgeResponder;
import sdk.sidweb.WebSdkBridge;
import webbridge.CallbackUtil;
import webinfo.ScreenInfoProvider;

/**
 * 获取屏幕信息
 */
public class GetScreenInfoHandler implements BridgeHandler {

    @Override
    public void handle(JsonObject arg, BridgeResponder responder) {

        CallbackUtil.callbackSuccess(responder, JsonUtils.toJsonObject(ScreenInfoProvider.get(WebSdkBridge.getActivity())));
    }
}
