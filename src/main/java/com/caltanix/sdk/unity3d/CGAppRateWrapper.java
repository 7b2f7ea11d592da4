/*
 * Connects Unity to the app rating helper. Unity can open the rating dialog, the store rating page
 * or in-app review, and the user's choices in the dialog come back as JSON messages. setDelegate
 * stores the static callback and registers a RatingDelegate, whose three actions each build a
 * message and pass it to UnitSendMessage. UnitSendMessage posts delivery onto the main thread. The
 * calls that open UI depend on ContextConstantUtils having a current activity.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.support.rating.CGRatingHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

public class CGAppRateWrapper {

    public static void setGameObject(String gameObjectName) {

    }

    private static CGSDKUnityCallBack callBack;

    private static String LOG_TAG = "CGAppRateWrapper";

    /**
     * Delivery is posted through runInMain, and getCallBack is read inside the runnable. The
     * message therefore goes to whichever callback is stored when the runnable executes, not when
     * the message was built.
     */
    public static void UnitSendMessage(final String result) {
        CGWrapperUtils.runInMain(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, getLogTag(),
                        String.format("unity UnitSendMessage:%s ,currentThread:%s",
                                result, Thread.currentThread().getName()));
                if (getCallBack() != null) {
                    getCallBack().onCommonResult(result);
                }
            }
        });
    }

    /**
     * Each user action maps to its own callback name (close → OnAppRateClickClose, feedback →
     * OnAppRateClickFeedback, rate → OnAppRateClickRate), and the helper's message text is passed
     * through unchanged.
     */
    static class RatingDelegate implements CGRatingHelper.RateListener {

        @Override
        public void onCloseUIAction(String message) {
            JsonObject result = new JsonObject();
            result.addProperty("callback_function_name", "OnAppRateClickClose");
            result.addProperty("message", message);
            UnitSendMessage(result.toString());
        }

        @Override
        public void onFeedbackAction(String message) {
            JsonObject result = new JsonObject();
            result.addProperty("callback_function_name", "OnAppRateClickFeedback");
            result.addProperty("message", message);
            UnitSendMessage(result.toString());
        }

        @Override
        public void onRateAction(String message) {
            JsonObject result = new JsonObject();
            result.addProperty("callback_function_name", "OnAppRateClickRate");
            result.addProperty("message", message);
            UnitSendMessage(result.toString());
        }
    }

    public static void gotoAppStore() {
        // Requires a current activity, because its package name is the app whose rating page is
        // opened.
        CGRatingHelper.getInstance().gotoRating(ContextConstantUtils
                .getCurrentActivity().getPackageName());
    }

    public static void inAppReview() {
        CGRatingHelper.getInstance().inAppReview(ContextConstantUtils.getCurrentActivity());
    }

    static String getLogTag(){
        return LOG_TAG;
    }

    static CGSDKUnityCallBack getCallBack(){
        return callBack;
    }

    /**
     * Each call registers a new RatingDelegate. All of them deliver through the one static
     * callback, so the most recent setDelegate decides who receives the messages.
     */
    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setDelegate(final CGSDKUnityCallBack unityCallBack) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        CGRatingHelper.getInstance().registerRateListener(new RatingDelegate());
    }

    public static void setTheme(String theme) {
        CGRatingHelper.getInstance().setRateTheme(theme);
    }

    /**
     * Like gotoAppStore, this needs a current activity and identifies the app by its package name.
     */
    public static void showAppRate() {
        CGRatingHelper.getInstance().showRateAlert(ContextConstantUtils
                .getCurrentActivity().getPackageName());
    }
}
