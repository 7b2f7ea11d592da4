/*
 * Reports the web protocol version as a one-property object.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import com.caltanix.sdk.social.daldazo.DALDAZOConstants;
import com.google.gson.JsonObject;

import jsbridge.BridgeResponder;
import webbridge.CallbackUtil;

/**
 * 获取 web 协议版本
 */
public class GetWebProtocolInfoHandler implements BridgeHandler {
    @Override
    public void handle(JsonObject arg, BridgeResponder responder) {
        JsonObject retObj = new JsonObject();
        retObj.addProperty("daldazo_web_protocol_version", DALDAZOConstants.WEB_VERSION);
        CallbackUtil.callbackSuccess(responder, retObj);
    }
}
