package com.caltanix.sdk.social.daldazo.bridge.handler;

import com.caltanix.sdk.social.daldazo.CGDaldazoPresenter;
import com.caltanix.sdk.social.daldazo.model.DALDAZOUserInfo;
import com.google.gson.JsonObject;

import com.caltanix.sdk.webviewutil.JsonUtils;
import jsbridge.BridgeResponder;
import webbridge.CallbackUtil;

/**
 * 获取 DALDAZO 信息
 */
public class GetDaldazoInfoHandler implements BridgeHandler {

    @Override
    public void handle(JsonObject arg, BridgeResponder responder) {

        DALDAZOUserInfo info = CGDaldazoPresenter.getInstance().getCachedInfo();
        // With nothing cached, an empty DALDAZOUserInfo is sent, so the web always gets an object
        // and never an error.
        if (info == null) {
            info = new DALDAZOUserInfo();
        }
        CallbackUtil.callbackSuccess(responder, JsonUtils.toJsonObject(info));
    }
}
