/*
 * Opens a web-supplied URL in an outside app through a VIEW intent started from the current
 * DALDAZO activity. Input problems and launch failures both end in an error reply logged through
 * Logger2, and success is replied only after startActivity returns without throwing.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.social.daldazo.ui.DALDAZOActivity;
import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;

import jsbridge.BridgeResponder;
import logging.Logger2;
import sdk.sidweb.WebSdkBridge;
import webbridge.CallbackUtil;

/**
 * 打开 url
 */
public class OpenUrlHandler implements BridgeHandler {

    @Override
    public void handle(JsonObject jsonObject, BridgeResponder responder) {

        DALDAZOActivity daldazoActivity = WebSdkBridge.getActivity();
        // Any exception is reported as DALDAZO_OPEN_URL_FAILED with its message. That includes a
        // missing URLString field, no activity, or no app that can open the link.
        try {
            String urlString = jsonObject.get("URLString").getAsString();
            // An empty URL gets DALDAZO_INVALID_PARAMS instead of the open-failed code.
            if (TextUtils.isEmpty(urlString)) {
                CGSDKError error = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
                error.setUniContext("URLString is empty");
                Logger2.error("OpenUrlHandler", "handle", "DALDAZO_OPEN_URL_FAILED:", error);
                CallbackUtil.callbackError(responder, error);
                return;
            }
            // Uri.parse does not validate the string, so a malformed URL fails only when no
            // activity can handle the intent.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            // CATEGORY_BROWSABLE limits matches to activities that declare they can be opened from
            // a link.
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector leaves resolution to action, category and data
            // alone.
            viewIntent.setComponent(null);
            viewIntent.setSelector(null);
            startActivity(daldazoActivity, viewIntent);
            CallbackUtil.callbackSuccess(responder, null);
        } catch (Exception ex) {
            CGSDKError error = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_OPEN_URL_FAILED);
            error.setUniContext(ex.getMessage());
            Logger2.error("OpenUrlHandler", "handle", "DALDAZO_OPEN_URL_FAILED:", error);
            CallbackUtil.callbackError(responder, error);
        }
    }

    /**
     * SafeDK 插桩的 startActivity 包装，先记录调用再启动
     */
    public static void startActivity(Context context, Intent intent) {
        // The log line is written before the null check, so it appears even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // A null context throws here, which handle catches as DALDAZO_OPEN_URL_FAILED.
        context.startActivity(intent);
    }
}
