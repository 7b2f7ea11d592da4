/*
 * Forwards CGDaldazoHelper features to Unity and sends their results back as JSON strings. Unity
 * requests arrive as JSON, are rebuilt with WebCallRequest.fromJson or WebCallResponse.fromJson,
 * and are passed to the helper. Each helper callback builds a JSON object naming the Unity handler
 * and hands it to UnitSendMessage. setDelegate stores the Unity callback and also installs the
 * account-key, call-game and info-updated listeners, so one call is enough to receive those push
 * events. Calls from the web page into the game form a round trip: OnDALDAZOWebCall carries a
 * callbackId that Unity returns through handleWebCallResponseCallback.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.social.daldazo.CGDaldazoHelper;
import com.caltanix.sdk.social.daldazo.api.DALDAZOAccountKey;
import com.caltanix.sdk.social.daldazo.model.DALDAZOUserInfo;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import webcall.WebCallRequest;
import webcall.WebCallResponse;

import listener.AccountKeyEventListener;
import listener.CGSIDInfoUpdatedListener;
import listener.CGSIDWebCallback;
import listener.CallGameCallback;
import listener.OpenWebPageCallback;
import listener.CgsidInfoRequestCallback;

/**
 * Bridges CGDaldazoHelper callbacks to Unity as JSON strings keyed by CALLBACK_FUNCTION_NAME. Unlike
 * CGCgidWrapper, results go to Unity on whatever thread the helper calls back on, with no switch
 * to the main thread.
 */
public class CGDaldazoWrapper {

    private static String LOG_TAG = CGDaldazoWrapper.class.getSimpleName();

    // unity 通过此回调获取所有 android 侧返回结果
    private static CGSDKUnityCallBack callBack;

    public static void UnitSendMessage(final String result) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));
        // With no callback set, the message is logged and then discarded.
        if (null != callBack)
            callBack.onCommonResult(result);
    }

    public static void callDALDAZOWeb(String webCallRequest) {
        // The request string must be the JSON form that fromJson expects. The callback echoes the
        // request back next to the response, which lets Unity pair them.
        WebCallRequest request = WebCallRequest.fromJson(webCallRequest);
        CGDaldazoHelper.getInstance().callDALDAZOWeb(request, new CGSIDWebCallback() {
            @Override
            public void onCallDALDAZOWebCallback(WebCallRequest webCallRequest, WebCallResponse webCallResponse) {
                JsonObject json = new JsonObject();
                json.addProperty(CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME, "OnCallDALDAZOWebCallback");
                // Either part is left out of the message when null, so Unity sees only the keys
                // that have values.
                if (null != webCallRequest) {
                    json.addProperty("request", webCallRequest.toJsonString());
                }
                if (null != webCallResponse) {
                    json.addProperty("response", webCallResponse.toJsonString());
                }
                UnitSendMessage(json.toString());
            }
        });
    }

    public static void closeDALDAZOWebPage() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "closeDALDAZOWebPage");
        CGDaldazoHelper.getInstance().closeDALDAZOWebPage();
    }

    public static String getDALDAZOInfo() {
        // This is a synchronous read, in contrast to requestDALDAZOInfo, whose result arrives
        // later as OnRequestDALDAZOInfoSuccess or OnRequestDALDAZOInfoFailed.
        DALDAZOUserInfo info = CGDaldazoHelper.getInstance().getDALDAZOInfo();
        if (info != null) {
            return info.toJsonString();
        }
        // When the helper has no info, Unity receives the empty object "{}" rather than an empty
        // string, so the result parses as JSON in this case too.
        return new JsonObject().toString();
    }

    /**
     * Answers a call that reached Unity through OnDALDAZOWebCall. callbackId must be the id that
     * event carried, and response is the JSON form of a WebCallResponse.
     */
    public static void handleWebCallResponseCallback(String callbackId, String response) {
        WebCallResponse webCallResponse = WebCallResponse.fromJson(response);
        CGDaldazoHelper.getInstance().handleWebCallResponseCallback(callbackId, webCallResponse);
    }

    public static void openDALDAZOWebPage() {
        CGDaldazoHelper.getInstance().openDALDAZOWebPage(new OpenWebPageCallback() {
            @Override
            public void onOpenDALDAZOWebPageFailed(CGSDKError cgsdkError) {
                JsonObject json = new JsonObject();
                json.addProperty(CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME, "OnOpenDALDAZOWebPageFailed");
                if (cgsdkError != null) {
                    // The error is embedded as a JSON string under ERROR, not as a nested object.
                    json.addProperty(CGSdkUtilsWrapper.ERROR, cgsdkError.toJsonString());
                }
                UnitSendMessage(json.toString());
            }

            @Override
            public void onOpenDALDAZOWebPageSuccess() {
                JsonObject json = new JsonObject();
                json.addProperty(CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME, "OnOpenDALDAZOWebPageSuccess");
                UnitSendMessage(json.toString());
            }
        });
    }

    public static void registerDALDAZOInfoUpdatedListener() {
        CGDaldazoHelper.getInstance().registerDALDAZOInfoUpdatedListener(new CGSIDInfoUpdatedListener() {
            @Override
            public void onDALDAZOInfoUpdated(DALDAZOUserInfo daldazoUserInfo) {
                JsonObject json = new JsonObject();
                json.addProperty(CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME, "OnDALDAZOInfoUpdated");
                if (daldazoUserInfo != null) {
                    // User info is nested as a string under "data". A null update still sends the
                    // event, just without a data key.
                    json.addProperty("data", daldazoUserInfo.toJsonString());
                }
                UnitSendMessage(json.toString());
            }
        });
    }

    public static void requestDALDAZOInfo() {
        CGDaldazoHelper.getInstance().requestDALDAZOInfo(new CgsidInfoRequestCallback() {
            @Override
            public void onRequestDALDAZOInfoFailed(CGSDKError cgsdkError) {
                JsonObject json = new JsonObject();
                json.addProperty(CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME, "OnRequestDALDAZOInfoFailed");
                if (cgsdkError != null) {
                    json.addProperty(CGSdkUtilsWrapper.ERROR, cgsdkError.toJsonString());
                }
                UnitSendMessage(json.toString());
            }

            @Override
            public void onRequestDALDAZOInfoSuccess(DALDAZOUserInfo daldazoUserInfo) {
                JsonObject json = new JsonObject();
                json.addProperty(CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME, "OnRequestDALDAZOInfoSuccess");
                if (daldazoUserInfo != null) {
                    json.addProperty("data", daldazoUserInfo.toJsonString());
                }
                UnitSendMessage(json.toString());
            }
        });
    }

    /**
     * Passes a new listener to the helper on every call. setDelegate already calls this, so Unity
     * needs it only to register again.
     */
    public static void setCallGameCallback() {
        CGDaldazoHelper.getInstance().setCallGameCallback(new CallGameCallback() {
            @Override
            public void onCallGameCallback(String callbackId, WebCallRequest webCallRequest) {
                JsonObject json = new JsonObject();
                json.addProperty(CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME, "OnDALDAZOWebCall");
                // callbackId is added even when the request is null, because
                // handleWebCallResponseCallback routes the reply by the id alone.
                json.addProperty("callbackId", callbackId);
                if (null != webCallRequest) {
                    json.addProperty("data", webCallRequest.toJsonString());
                }
                UnitSendMessage(json.toString());
            }
        });
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        CGDaldazoHelper.getInstance().setAccountKeyEventUpdated(new AccountKeyEventListener() {
            @Override
            public void onDALDAZOAccountKeyEvent(DALDAZOAccountKey daldazoAccountKey) {
                JsonObject json = new JsonObject();
                json.addProperty(CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME, "OnDALDAZOAccountKeyEvent");
                // daldazoAccountKey is read without a null check, and Unity receives its id as
                // event_type.
                json.addProperty("event_type", daldazoAccountKey.getId());
                UnitSendMessage(json.toString());
            }
        });
        // These two registrations run after callBack is set, so any event they trigger already
        // finds a receiver.
        setCallGameCallback();
        registerDALDAZOInfoUpdatedListener();
    }
}
