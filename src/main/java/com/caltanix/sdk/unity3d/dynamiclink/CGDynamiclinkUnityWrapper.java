/*
 * Bridges dynamic-link and sharing calls from Unity to the CGDynamiclinkHelper singleton and sends
 * results back to Unity as JSON messages. Unity first calls setDelegate, which stores its callback
 * in a static field and registers one shared helper delegate. buildShortDynamicLink,
 * requestPayload and shareToMessenger then log and forward to the helper, whose results arrive
 * later through that delegate. Each delegate method builds a JSON object whose
 * callback-function-name field names the Unity method to run, and logs an error and drops the
 * result when no callback is set. gotoLink works on its own, opening a link through a VIEW intent
 * on the current activity.
 */
package com.caltanix.sdk.unity3d.dynamiclink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.firebase.dynamiclink.CGDynamiclinkHelper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the stored callback and the delegate are shared by every caller in
 * the process.
 */
class CGDynamiclinkUnityWrapper {
    private static String LOG_TAG = "CGDynamiclinkUnityWrapper";
    /**
     * Read each time a delegate method runs, so a later setDelegate redirects results that arrive
     * afterwards, and null makes them be logged and dropped.
     */
    private static CGSDKUnityCallBack callBack;

    public static void buildShortDynamicLink(String payload) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                   String.format("unity buildShortDynamicLink payload:%s",payload));
        // No value is returned; the link comes back later through onBuildShortLinkSuccess or
        // onBuildShortLinkFail.
        CGDynamiclinkHelper.getInstance().buildShortDynamicLink(payload);
    }

    public static void gotoLink(String linkStr) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                   String.format("unity gotoLink: %s", linkStr));
        Context context = ContextConstantUtils.getCurrentActivity();
        // Both guards return silently, so nothing is opened and Unity gets no message when there
        // is no current activity or the link is null or empty.
        if (context == null) return;
        if (TextUtils.isEmpty(linkStr))return;
        Intent intent = new Intent();
        // The VIEW action with the parsed URI as data lets Android pick any app that handles the
        // link, for example a browser for an https address.
        intent.setAction("android.intent.action.VIEW");
        Uri contentUrl = Uri.parse(linkStr);
        intent.setData(contentUrl);
        // resolveActivity returns null when no installed activity can handle the intent; checking
        // first avoids the ActivityNotFoundException that startActivity would throw, and a debug
        // log is written instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                       String.format("当前没有安装浏览器: %s", linkStr));
        }
    }

    public static void requestPayload() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                   String.format("unity requestPayload"));
        // The payload is not returned; it arrives later through onRequestPayloadSuccess or
        // onRequestPayloadFail.
        CGDynamiclinkHelper.getInstance().requestPayload();
    }

    /**
     * Logs a fixed marker line, then starts the activity on the given context; a null intent
     * returns without starting anything, while a null context would throw because it is
     * dereferenced.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)return;

        context.startActivity(intent);}

    /**
     * Must run before the forwarding calls for their results to reach Unity; the same delegate
     * instance is passed to the helper on every call, and what changes between calls is the stored
     * callback.
     */
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                   String.format("unity setDelegate unityCallBack:%s",
                   (unityCallBack != null ? "non-null" : "null")));
        callBack = unityCallBack;
        CGDynamiclinkHelper.getInstance().setDelegate(delegate);
    }

    public static void shareToMessenger(String imageAddress) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                   String.format("unity shareToMessenger payload:%s",imageAddress));
        // The outcome comes back through onShareToMessengerFail or onShareToMessengerUnknow.
        CGDynamiclinkHelper.getInstance().shareToMessenger(imageAddress);
    }

    /**
     * Single helper delegate; each method turns one helper result into one JSON message, and the
     * string stored as the callback-function-name value must match the Unity method name exactly,
     * e.g. a short link arrives as the name onBuildShortLinkSuccess plus the link under the
     * short-link key.
     */
    private static CGDynamiclinkHelper.Delegate delegate = new CGDynamiclinkHelper.Delegate() {
        @Override
        public void onBuildShortLinkFail(CGError error) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onBuildShortLinkFail");
                // The error is serialized to its own JSON string and stored as a string value, so
                // Unity parses the error field a second time; error is dereferenced, so it must be
                // non-null.
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                           String.format("onBuildShortLinkFail  :%s",json.toString()));
                CGWrapperUtils.UnitSendMessage(callBack , json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                           "onBuildShortLinkFail success ,but callback is null");
            }
        }

        @Override
        public void onBuildShortLinkSuccess(String shortDynamicLink) {
            if (callBack != null) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                           String.format("onBuildShortLink callback success :%s",
                           shortDynamicLink));
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onBuildShortLinkSuccess");
                json.addProperty(CGWrapperUtils.SHORT_LINK, shortDynamicLink);
                CGWrapperUtils.UnitSendMessage(callBack , json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                           "onBuildShortLink success ,but callback is null");
            }
        }

        @Override
        public void onRequestPayloadFail(CGError error) {
            if (callBack != null) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onRequestPayloadFail");
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                           String.format("onRequestPayloadFail  :%s",json.toString()));
                CGWrapperUtils.UnitSendMessage(callBack , json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                           "onRequestPayloadFail success ,but callback is null");
            }
        }

        @Override
        public void onRequestPayloadSuccess(String payload) {
            if (callBack != null) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                           String.format("onRequestPayload callback success :%s",
                           payload));
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onRequestPayloadSuccess");
                json.addProperty(CGWrapperUtils.PAYLOAD, payload);
                CGWrapperUtils.UnitSendMessage(callBack , json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                           "onRequestPayload success ,but callback is null");
            }
        }

        @Override
        public void onShareToMessengerFail(CGError error) {
            if (callBack != null){
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onShareToMessengerFail");
                json.addProperty(CGWrapperUtils.ERROR,error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                           String.format("onShareToMessengerFail success :%s",json.toString()));
                CGWrapperUtils.UnitSendMessage(callBack,json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                           "onShareToMessengerFail success ,but callback is null");
            }
        }

        @Override
        public void onShareToMessengerUnknow() {
            if (callBack != null){
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                           "onShareToMessengerUnknow callback success :%s" );
                // Uses org.json instead of Gson, whose put declares the checked JSONException; if
                // it were thrown the message would still be sent, but without the function-name
                // field.
                JSONObject json = new JSONObject();
                try {
                    json.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onShareToMessengerUnknow");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CGWrapperUtils.UnitSendMessage(callBack,json.toString());
            }else{
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                           "onShareToMessengerUnknow success ,but callback is null");
            }
        }
    };

}
