/*
 * Lets Unity start a system share: share builds a share bean from a JSON string and passes it,
 * together with the current activity, to CGSystemShareUtil. Its single result is sent back as an
 * OnShareCallback JSON message through the callback stored by setDelegate.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.systemshare.CGSystemShareBean;
import com.caltanix.sdk.utils.systemshare.CGSystemShareUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

public class SystemShareUtilWrapper implements Proguard {

    private static final String LOG_TAG = "SystemShareUtilWrapper";

    /**
     * Looked up when the share result arrives, not when share is called.
     */
    public static CGSDKUnityCallBack internlUnityCallback;

    public static void UnitSendMessage(CGSDKUnityCallBack callback, String value) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s",
                        value, Thread.currentThread().getName()));
        // With a null callback the result is logged and then dropped.
        if (callback != null) {
            callback.onCommonResult(value);
        }
    }

    public static void setDelegate(final CGSDKUnityCallBack callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s", callback != null ? "non-null" : "null"));
        internlUnityCallback = callback;
    }

    public static void share(final String content) {
        CGSystemShareBean cgSystemShareBean = CGSystemShareBean.fromJsonString(content);
        CGSystemShareUtil.systemShare(ContextConstantUtils.getCurrentActivity(), cgSystemShareBean,
                new CGSystemShareUtil.CGSystemShareDelegate() {
                    @Override
                    public void onShareResult(CGError cgError) {
                        JsonObject jsonObject = new JsonObject();
                        // The key names come from CGSdkUtilsWrapper rather than from this class,
                        // so Unity reads share results with the same keys that wrapper uses.
                        jsonObject.addProperty(CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME, "OnShareCallback");
                        // When no error field is present, the share finished without an error
                        // being reported.
                        if (cgError != null) {
                            jsonObject.addProperty(CGSdkUtilsWrapper.ERROR, cgError.toJsonString());
                        }
                        UnitSendMessage(internlUnityCallback, jsonObject.toString());
                    }
                });
    }
}
