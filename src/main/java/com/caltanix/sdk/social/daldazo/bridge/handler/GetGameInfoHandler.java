/*
 * Replies with game details from GameInfoProvider as a JSON object; unlike the device, screen and
 * SDK handlers it needs no activity, and it ignores the argument.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import com.google.gson.JsonObject;

import com.caltanix.sdk.webviewutil.JsonUtils;
import jsbridge.BridgeResponder;
import webbridge.CallbackUtil;
import webinfo.GameInfoProvider;

/**
 * 获取游戏信息
 */
public class GetGameInfoHandler implements BridgeHandler {

    @Override
    public void handle(JsonObject arg, BridgeResponder responder) {
        CallbackUtil.callbackSuccess(responder, JsonUtils.toJsonObject(GameInfoProvider.get()));
    }
}
