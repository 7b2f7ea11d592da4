/*
 * Replies with device details from DeviceInfoProvider, built for the current DALDAZO activity and
 * converted to a JSON object; the argument is ignored and no error path exists here.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import com.google.gson.JsonObject;

import com.caltanix.sdk.webviewutil.JsonUtils;
import jsbridge.BridgeResponder;
import sdk.sidweb.WebSdkBridge;
import webbridge.CallbackUtil;
import webinfo.DeviceInfoProvider;

/**
 * 获取设备信息
 */
public class GetDeviceInfoHandler implements BridgeHandler {

    @Override
    public void handle(JsonObject arg, BridgeResponder responder) {
        CallbackUtil.callbackSuccess(responder, JsonUtils.toJsonObject(DeviceInfoProvider.get(WebSdkBridge.getActivity())));
    }
}
