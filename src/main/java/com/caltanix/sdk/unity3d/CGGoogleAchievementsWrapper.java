/*
 * Bridges Unity calls to the Google Play Games achievements manager and reports asynchronous
 * outcomes back as JSON text. Each action comes in two forms. The plain form only delegates to
 * AchievementsManager. The "Immediate" form, like load and show, passes a callback that builds a
 * JsonObject whose callback-name field names the Unity handler, adds either the error JSON or the
 * result fields, and routes the string through UnitSendMessage. Every result goes to the one
 * static receiver stored by setDelegate; results that arrive while it is null are logged and then
 * dropped.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.social.googlepgs.AchievementsCallback;
import com.caltanix.sdk.social.googlepgs.AchievementsManager;
import com.caltanix.sdk.social.googlepgs.GooglepgsBoolCallback;
import com.caltanix.sdk.social.googlepgs.GooglepgsCallback;
import com.caltanix.sdk.social.googlepgs.model.CGAchievement;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class CGGoogleAchievementsWrapper {
    private static String LOG_TAG = "CGGoogleAchievementsWrapper";

    /**
     * Static receiver shared by every result path in this class. It stays null until setDelegate
     * runs, and replacing it redirects all later results, including those of requests already in
     * flight.
     */
    private static CGSDKUnityCallBack internlUnityCallback;


    public static void UnitSendMessage(String message) {

        LogUtil.terminal(
                LogUtil.LogType.d,
                null,
                LOG_TAG,
                String.format(
                        "unity UnitSendMessage:%s ,currentThread:%s",
                        message,
                        Thread.currentThread().getName()
                )
        );

        // The field is read once into a local, so the null check and the call always use the same
        // reference even if setDelegate replaces the field in between.
        CGSDKUnityCallBack unityCallBack = internlUnityCallback;
        if(unityCallBack!=null){
            unityCallBack.onCommonResult(message);
        }
    }

    public static void incrementAchievements(String achievementsId, int num) {
        AchievementsManager.getInstance().incrementAchievements(achievementsId, num);
    }

    public static void incrementAchievementsImmediate(String achievementsId, int num) {
        // On success the boolean from the manager is forwarded unchanged under "lockState", e.g.
        // the callback-name field set to "OnIncrementAchievementsImmediateSuccess" plus
        // "lockState": true.
        AchievementsManager.getInstance().incrementAchievementsImmediate(achievementsId, num, new GooglepgsBoolCallback() {
            @Override
            public void onError(CGError error) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnIncrementAchievementsImmediateFailed");
                // The error is added as a string property, so it arrives as escaped JSON text
                // inside the payload rather than as a nested object, and the receiver must parse
                // it a second time.
                result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                UnitSendMessage(result.toString());
            }

            @Override
            public void onSuccess(boolean lockState) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnIncrementAchievementsImmediateSuccess");
                result.addProperty("lockState", lockState);
                UnitSendMessage(result.toString());
            }
        });
    }

    public static void loadAchievements() {
        // Always passes false as the first argument to the manager's load call.
        AchievementsManager.getInstance().loadAchievements(false, new AchievementsCallback() {
            @Override
            public void onError(CGError error) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLoadAchievementsFailed");
                result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                UnitSendMessage(result.toString());
            }

            @Override
            public void onSuccess(List<CGAchievement> achievementList) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLoadAchievementsSuccess");
                Gson gson = new Gson();
                // Gson turns the list into a JSON array string stored as a string property, so
                // "achievements" holds escaped text such as "[{...},{...}]" that must be parsed
                // again; an empty list yields "[]".
                result.addProperty("achievements", gson.toJson(achievementList));
                UnitSendMessage(result.toString());
            }
        });
    }

    public static void revealAchievements(String achievementsId) {
        AchievementsManager.getInstance().revealAchievements(achievementsId);
    }

    public static void revealAchievementsImmediate(String achievementsId) {
        // Reveal, unlock and show report only success or failure, so their success payloads carry
        // nothing but the callback name.
        AchievementsManager.getInstance().revealAchievementsImmediate(achievementsId, new GooglepgsCallback() {
            @Override
            public void onError(CGError error) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRevealAchievementsImmediateFailed");
                result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                UnitSendMessage(result.toString());
            }

            @Override
            public void onSuccess() {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRevealAchievementsImmediateSuccess");
                UnitSendMessage(result.toString());
            }
        });
    }

    /**
     * Replaces the shared receiver; passing null silences later results without unregistering
     * anything in AchievementsManager.
     */
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(
                LogUtil.LogType.d,
                null,
                LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null")
        );
        internlUnityCallback = unityCallBack;
    }

    public static void setStepsAchievements(String achievementsId, int num) {
        AchievementsManager.getInstance().setStepsAchievements(achievementsId, num);
    }

    public static void setStepsAchievementsImmediate(String achievementsId, int num) {
        // Same payload shape as incrementAchievementsImmediate; only the handler names differ, so
        // the receiver tells the two operations apart by name alone.
        AchievementsManager.getInstance().setStepsAchievementsImmediate(achievementsId, num, new GooglepgsBoolCallback() {
            @Override
            public void onError(CGError error) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSetStepsAchievementsImmediateFailed");
                result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                UnitSendMessage(result.toString());
            }

            @Override
            public void onSuccess(boolean lockState) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSetStepsAchievementsImmediateSuccess");
                result.addProperty("lockState", lockState);
                UnitSendMessage(result.toString());
            }
        });
    }

    public static void showAchievements() {
        AchievementsManager.getInstance().showAchievements(new GooglepgsCallback() {
            @Override
            public void onError(CGError error) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShowAchievementsFailed");
                result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                UnitSendMessage(result.toString());
            }

            @Override
            public void onSuccess() {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShowAchievementsSuccess");
                UnitSendMessage(result.toString());
            }
        });
    }

    public static void unlockAchievements(String achievementsId) {
        AchievementsManager.getInstance().unlockAchievements(achievementsId);
    }

    public static void unlockAchievementsImmediate(String achievementsId) {
        AchievementsManager.getInstance().unlockAchievementsImmediate(achievementsId, new GooglepgsCallback() {
            @Override
            public void onError(CGError error) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnUnlockAchievementsImmediateFailed");
                result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                UnitSendMessage(result.toString());
            }

            @Override
            public void onSuccess() {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnUnlockAchievementsImmediateSuccess");
                UnitSendMessage(result.toString());
            }
        });
    }

}
