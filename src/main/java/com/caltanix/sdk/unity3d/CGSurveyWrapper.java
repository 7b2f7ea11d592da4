/*
 * Connects Unity to the survey feature: showSurvey opens the survey screen on the current
 * activity, and setDelegate stores the Unity callback and registers a listener that sends submit
 * results back as JSON strings. The listener reads the static callback each time an event fires,
 * so a later setDelegate call redirects results. If no callback is set, results are only logged.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.marketing.survey.CGSurveyHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSurveyWrapper {
    private static String LOG_TAG = "CGSurveyWrapper";
    /**
     * Shared by every SurveyDelegate instance and null until setDelegate runs; events that arrive
     * while it is null are logged as errors and dropped.
     */
    private static CGSDKUnityCallBack unityCallBack;


    public static void setDelegate(CGSDKUnityCallBack callBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s", callBack != null ? "non-null" : "null"));

        CGSurveyWrapper.unityCallBack = callBack;
        // Each call hands the helper a fresh SurveyDelegate instance, and that instance reads the
        // static callback rather than holding its own copy.
        CGSurveyHelper.getInstance().registerSurveyFinishedListener(new SurveyDelegate());
    }

    static class SurveyDelegate implements CGSurveyHelper.OnSurveyFinishedListener {
        @Override
        public void OnSurveySubmitFail(CGError cgError) {
            if (unityCallBack != null) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "OnSurveySubmitFail");
                // The error is stored as a string value, not as a nested object, so Unity must
                // parse the outer message and then parse this inner string.
                jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnSurveySubmitFail success :%s", jsonObj.toString()));
                CGWrapperUtils.UnitSendMessage(CGSurveyWrapper.unityCallBack, jsonObj.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                        "OnSurveySubmitFail success ,but callback is null");
            }
        }

        @Override
        public void OnSurveySubmitSuccess(String s) {
            if (unityCallBack != null) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "OnSurveySubmitSuccess");
                // The success payload s is forwarded unchanged under the message key.
                jsonObj.addProperty(CGWrapperUtils.MESSAGE, s);

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("OnSurveySubmitSuccess success :%s", jsonObj.toString()));
                CGWrapperUtils.UnitSendMessage(CGSurveyWrapper.unityCallBack, jsonObj.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                        "OnSurveySubmitSuccess success ,but callback is null");
            }
        }
    }

    public  static void showSurvey(String strTag, String strTagData) {
        // Stays null when strTagData is null, empty or not valid JSON, and the survey is then
        // started with no tag data.
        JSONObject jsonObject = null;
        try {
            if (!TextUtils.isEmpty(strTagData)) {
                jsonObject = new JSONObject(strTagData);
            }
        } catch (JSONException e) {
            // Parse failures are printed and swallowed, so a bad tag string does not stop the
            // survey from opening.
            e.printStackTrace();
        }

        CGSurveyHelper.getInstance().startSurveyActivity(ContextConstantUtils.getCurrentActivity(), strTag, jsonObject);
    }
}
