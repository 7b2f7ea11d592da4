/*
 * Exposes the CGUmpHelper flows to Unity: install initializes the helper,
 * loadAndPresentUMPFormIfRequired shows the form when the helper decides it is required, and
 * showPrivacyOptionsForm shows the privacy options form. Each call passes its own callback, which
 * reports completion as JSON through UnitSendMessage. setDelegate should therefore come before
 * these calls, or results that arrive while no callback is stored are dropped.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.compliancesuite.ump.CGUmpHelper;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

public class CGUMPWrapper implements Proguard {
    private static String LOG_TAG = "CGUMPWrapper";
    private static CGSDKUnityCallBack unityCallBack;

    /**
     * The message is logged first and then dropped when no callback is set; unlike the survey and
     * help wrappers, a missing callback is not logged as an error.
     */
    public static void UnitSendMessage(String value) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), LOG_TAG + ".unity UnitSendMessage:%s ,currentThread:%s",
                        value, Thread.currentThread().getName()));
        if (unityCallBack != null) {
            unityCallBack.onCommonResult(value);
        }
    }

    public static void install() {
        // The result arrives later through this callback and is not returned. A null error simply
        // means the message has no error field.
        CGUmpHelper.getInstance().init(new CGUmpHelper.InitializeCallback() {
            @Override
            public void onUMPInitializeListener(CGError cgError) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "OnUMPInitializeDelegate");
                if (cgError != null) {
                    jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
                UnitSendMessage(jsonObj.toString());
            }
        });
    }

    //loadAndPresentUMPFormIfRequired
    public static void loadAndPresentUMPFormIfRequired() {
        CGUmpHelper.getInstance().loadAndPresentUMPFormIfRequired(
            new CGUmpHelper.LoadFormCallback() {
                @Override
                public void onLoadAndPresentUMPFormIfRequiredDelegate(CGError cgError) {
                    JsonObject jsonObj = new JsonObject();
                    jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                            "OnLoadAndPresentUMPFormIfRequiredDelegate");
                    if (cgError != null) {
                        jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                    }
                    UnitSendMessage(jsonObj.toString());
                }
            }
        );
    }

    public static void setDelegate(final CGSDKUnityCallBack callBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s", callBack != null ? "non-null" : "null"));

        // Only stores the callback and registers no listeners, since every helper call in this
        // class passes its own callback.
        CGUMPWrapper.unityCallBack = callBack;
    }

    public static void showPrivacyOptionsForm() {
        CGUmpHelper.getInstance().showPrivacyOptionsForm(new CGUmpHelper.ShowFormCallback() {
            @Override
            public void onUMPFormDisplayCompletedResult(CGError cgError) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "OnUMPFormDisplayCompletedResult");
                if (cgError != null) {
                    jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                }

                UnitSendMessage(jsonObj.toString());
            }
        });
    }
}
