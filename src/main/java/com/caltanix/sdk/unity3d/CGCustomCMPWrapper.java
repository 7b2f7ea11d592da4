/*
 * Exposes the custom consent helper to Unity. setupCustomCMP passes a JSON configuration to
 * CGCustomcmpHelper and reports initialization back as an OnCustomCMPInitialize message.
 * commitCustomCMPConsent and updateElement return the helper's JSON result synchronously as a
 * string, or "" when the result is null. Messages reach Unity through the callback stored by
 * setDelegate, so setDelegate needs to run before setupCustomCMP reports back.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.compliancesuite.customcmp.CGCustomcmpHelper;
import com.caltanix.sdk.compliancesuite.customcmp.model.CustomCMPCommitAction;
import com.caltanix.sdk.compliancesuite.customcmp.model.CustomCMPStatus;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.json.JSONObject;

public class CGCustomCMPWrapper implements Proguard {

    private static String LOG_TAG = CGCustomCMPWrapper.class.getSimpleName();

    private static CGSDKUnityCallBack callBack;

    /**
     * Unlike the Cgid bridge, this calls Unity on the thread that invoked it, with no switch to
     * the main thread.
     */
    public static void UnitSendMessage(String result) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), LOG_TAG + ".unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));
        if (null != callBack)
            callBack.onCommonResult(result);
    }

    public static String commitCustomCMPConsent(int commitTypeInt) {
        // The int from Unity is mapped to a commit action by intToAction before the helper sees
        // it.
        CustomCMPCommitAction commitType = CustomCMPCommitAction.intToAction(commitTypeInt);
        JSONObject result = CGCustomcmpHelper.getInstance().commitCustomCMPConsent(commitType);
        return result != null ? result.toString() : "";
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
    }

    public static void setupCustomCMP(String json) {
        CGCustomcmpHelper.getInstance().setupCustomCMP(json, new CGCustomcmpHelper.CustomCMPInitializeListener() {
            @Override
            public void onCustomCMPInitialize(CustomCMPStatus status, JSONObject uiDict, CGError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCustomCMPInitialize");
                // status is dereferenced without a null check, while uiDict and error are each
                // added only when present.
                int statusCode = status.getStatus();
                json.addProperty("status", statusCode);
                if (null != uiDict) {
                    // uiDict is sent as a string, so Unity has to parse it as JSON a second time.
                    json.addProperty("uiDict", uiDict.toString());
                }
                if (null != error) {
                    json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(json.toString());
            }
        });
    }

    public static String updateElement(String elementId, boolean value) {
        JSONObject result = CGCustomcmpHelper.getInstance().updateElement(elementId, value);
        return result != null ? result.toString() : "";
    }
}
