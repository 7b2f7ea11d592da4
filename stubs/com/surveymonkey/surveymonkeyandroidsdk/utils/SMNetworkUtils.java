package com.surveymonkey.surveymonkeyandroidsdk.utils;

import android.net.Uri;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stand-in for the SurveyMonkey Android SDK's URL builder (survey service; not rebuilt here): the
 * survey page of a collector hash, with the custom variables as query parameters.
 */
public class SMNetworkUtils {

    public static String buildURL(String collectorHash, JSONObject customVariables) {
        Uri.Builder builder = Uri.parse("https://www.surveymonkey.com/r/" + collectorHash).buildUpon()
                .appendQueryParameter("sm_sdk", "android");
        if (customVariables != null) {
            for (Iterator<String> keys = customVariables.keys(); keys.hasNext(); ) {
                String key = keys.next();
                builder.appendQueryParameter(key, customVariables.optString(key));
            }
        }
        return builder.build().toString();
    }
}
