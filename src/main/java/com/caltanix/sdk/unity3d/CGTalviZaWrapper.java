/*
 * Forwards Unity requests for the help views, unread-count queries, custom tags and a
 * gradual-rollout flag to the CGTalvizaHelper singleton. setDelegate must run first: it stores the
 * Unity callback and installs two listeners on the helper, one for view and unread-message events
 * and one for banner events. Each listener builds a JSON object whose function-name field tells
 * Unity which handler to run, adds any error as a nested JSON string, and sends the object only
 * while the stored callback is non-null.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.support.talviza.CGTalvizaHelper;
import com.caltanix.sdk.support.talviza.presenter.TalvizaBannerListener;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Bridges smart-help calls from Unity to CGTalvizaHelper and returns every event to Unity as a
 * JSON string through the single callback stored by setDelegate.
 */
public class CGTalviZaWrapper implements Proguard {
    private static String LOG_TAG = "CGTalviZaWrapper";
    /**
     * Every listener reads this at event time rather than capturing it, so replacing it through
     * setDelegate redirects all later events. While it is null, events are logged as errors and
     * dropped.
     */
    private static CGSDKUnityCallBack unityCallBack;


    public static void requestUnreadMessage(){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "unity RequestUnreadMessageCount unityCallBack");
        // Nothing is returned here; the count arrives later through onReceiveCSMessage as an
        // OnReceiveTalviZaMessage message, and only after setDelegate has installed the listener.
        CGTalvizaHelper.getInstance().requestUnreadMessageCount();
    }
    public static void setCustomTags(String strTag) {
        // Null or empty input returns early, because parsing an empty string would not yield a
        // JSON object.
        if(TextUtils.isEmpty(strTag)) {
            LogUtil.terminal(LogUtil.LogType.e, null, "CGHelpshiftWrapper",
                    "setCustomTags has null strTag");
            return;
        }
        LogUtil.terminal(LogUtil.LogType.e, null, "CGHelpshiftWrapper",
                "setCustomTags strTag" + strTag);
        // Expects a JSON object string such as {"level":"5"}. For malformed JSON Gson throws
        // JsonSyntaxException, and for valid JSON that is not an object, such as [1,2],
        // getAsJsonObject throws IllegalStateException; this method catches neither.
        JsonObject jsonObj = JsonParser.parseString(strTag).getAsJsonObject();
        CGTalvizaHelper.getInstance().setCustomTags(jsonObj);
    }
    public static void setDelegate(final CGSDKUnityCallBack callBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s", callBack != null ? "non-null" : "null"));

        CGTalviZaWrapper.unityCallBack = callBack;
        // All three callbacks below follow the same steps: set the name, add the optional error,
        // then send. They differ only in the name Unity sees and, for unread counts, the extra
        // unreadCount field.
        CGTalvizaHelper.getInstance().setDelegate(new CGShowHelpViewInterface.HelpViewDelegate() {
            @Override
            public void onShowHelpViewCallback(CGError cgError) {
                if (unityCallBack != null) {
                    JsonObject jsonObj = new JsonObject();
                    jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                            "OnShowTalviZaView");
                    // A null error adds no error field, so a plain success message carries only
                    // the function name.
                    if (cgError != null) {
                        jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                    }

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            String.format("onShowHelpViewCallback success :%s", jsonObj.toString()));
                    CGWrapperUtils.UnitSendMessage(CGTalviZaWrapper.unityCallBack, jsonObj.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                            "onShowHelpViewCallback success ,but callback is null");
                }
            }

            @Override
            public void onReceiveCSMessage(int count, CGError cgError) {
                if (unityCallBack != null) {
                    JsonObject jsonObj = new JsonObject();
                    jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                            "OnReceiveTalviZaMessage");
                    // This field is added even when an error is attached, so Unity must check the
                    // error field before it trusts the count.
                    jsonObj.addProperty("unreadCount", count);
                    if (cgError != null) {
                        jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                    }

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            String.format("unreadMessageCount success :%s", jsonObj.toString()));
                    CGWrapperUtils.UnitSendMessage(CGTalviZaWrapper.unityCallBack, jsonObj.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                            "unreadMessageCount success ,but callback is null");
                }
            }

            @Override
            public void onCloseCSView(CGError cgError) {
                if (unityCallBack != null) {
                    JsonObject jsonObj = new JsonObject();
                    jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                            "OnCloseTalviZaView");
                    if (cgError != null) {
                        jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                    }

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            String.format("onShowHelpViewCallback success :%s", jsonObj.toString()));
                    CGWrapperUtils.UnitSendMessage(CGTalviZaWrapper.unityCallBack, jsonObj.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                            "onShowHelpViewCallback success ,but callback is null");
                }
            }
        });

        // Banner events carry no data, so these messages contain only the function name.
        CGTalvizaHelper.getInstance().setTalviZaBannerDelegate(new TalvizaBannerListener() {
            @Override
            public void onBannerShow() {
                if (unityCallBack != null) {
                    JsonObject jsonObj = new JsonObject();
                    jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                            "OnBannerShow");

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            String.format("OnBannerShow success :%s", jsonObj.toString()));
                    CGWrapperUtils.UnitSendMessage(CGTalviZaWrapper.unityCallBack, jsonObj.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                            "OnBannerShow success ,but callback is null");
                }
            }

            @Override
            public void onBannerOpenTalviZaViewClicked() {
                if (unityCallBack != null) {
                    JsonObject jsonObj = new JsonObject();
                    jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                            "OnBannerOpenTalviZaViewClicked");

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            String.format("onBannerOpenTalviZaViewClicked success :%s", jsonObj.toString()));
                    CGWrapperUtils.UnitSendMessage(CGTalviZaWrapper.unityCallBack, jsonObj.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                            "onBannerOpenTalviZaViewClicked success ,but callback is null");
                }
            }
        });
    }
    public static boolean setGradualRolloutTag(boolean isEnable) {
        // Returns the helper's answer unchanged; the meaning of true is decided inside
        // CGTalvizaHelper.
        boolean isInTest = CGTalvizaHelper.getInstance().setGradualRolloutTag(isEnable);
        return isInTest;
    }

    public static void showHelpView(int iViewType) {
        CGShowHelpViewInterface.CGTalviZaViewType type = null;
        // Maps Unity's integer to a view type: 0 is FAQ and 1 is Conversation. Any other value
        // leaves type null, and that null is passed to the helper as is.
        if (iViewType == 0) {
            type = CGShowHelpViewInterface.CGTalviZaViewType.FAQ;
        } else if (iViewType == 1){
            type = CGShowHelpViewInterface.CGTalviZaViewType.Conversation;
        }
        CGTalvizaHelper.getInstance().showHelpView(type);
    }

}
