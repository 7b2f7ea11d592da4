/*
 * Forwards Unity analytics calls to CGGoogleanalyticsHelper, converting JSON text from Unity into
 * org.json objects first. Malformed JSON is caught and logged with the raw text, and the call is
 * dropped: nothing reaches the helper and no error returns to the caller.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleAnalyticsWrapper {

    private static final String LOG_TAG = CGGoogleAnalyticsWrapper.class.getSimpleName();
    
    public static void setAnalyticsCollectionEnabled(boolean enabled) {
        CGGoogleanalyticsHelper.getInstance().setAnalyticsCollectionEnabled(enabled);
    }

    public static void setUserProperties(String strUserPropertis) {
        try {
            // An empty string throws JSONException here as well and ends in the catch branch, so
            // the helper is not called.
            JSONObject userPropertisObj = new JSONObject(strUserPropertis);
            CGGoogleanalyticsHelper.getInstance().setUserPropertis(userPropertisObj);
        } catch (JSONException ex) {
            LogUtil.terminal(LogUtil.LogType.m, null, LOG_TAG, "CGGoogleAnalytics wrapper setUserPropertis error: " +
                    (TextUtils.isEmpty(strUserPropertis) ? "null" : strUserPropertis));
            ex.printStackTrace();
        }
    }

    public static void traceEvent(String eventName, String strParam) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("caltanix" + "GoogleAnalytics wrapper trace event eventName = %s, paramJson = %s", eventName, TextUtils.isEmpty(strParam) ? "null" : strParam));
        try {
            // Empty or null parameters become a null JSONObject rather than an error, so an event
            // without parameters is still traced; only non-empty text that fails to parse is
            // rejected.
            JSONObject paramObj = TextUtils.isEmpty(strParam) ? null : new JSONObject(strParam);
            CGGoogleanalyticsHelper.getInstance().traceEvent(eventName, paramObj);
        } catch (JSONException ex) {
            LogUtil.terminal(LogUtil.LogType.m, null, LOG_TAG, "CGGoogleAnalytics wrapper trackEvent error: " +
                    (TextUtils.isEmpty(strParam) ? "null" : strParam));
            ex.printStackTrace();
        }
    }
}
