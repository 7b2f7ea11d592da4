/*
 * Forwards analytics calls from Unity to the CGBi reporting singleton. traceEvent parses the
 * parameter string into a JSONObject and passes it on. traceAdRevenueDate checks an ad revenue
 * JSON object for six required keys, copies them into a typed map and reports the map as an
 * ad_revdata single event. Empty input, non-object JSON or a missing key is logged and not
 * reported.
 */
package com.caltanix.sdk.unity3d;

import resource.strings.StringTable;

import android.text.TextUtils;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CGBiWrapper {

    public static void traceEvent(String eventName, String params) {
        try {
            // If the parameters are not a valid JSON object, the event is not traced and nothing
            // is logged.
            JSONObject paramsJSONObject = new JSONObject(params);
            CGBi.getInstance()
                    .traceEvent(eventName, paramsJSONObject);
        } catch (JSONException e) {
        }
    }

    public static void startGameServer() {
        CGBi.startGameServer();
    }

    public static void traceAdRevenueDate(String params){
        if(TextUtils.isEmpty(params)){
            LogUtil.terminal(LogUtil.LogType.e, null, "CGBiWrapper", "param is null string:");
            return;
        }
        // Only empty input is checked before parsing. parseString throws on malformed text, and
        // that exception leaves this method.
        JsonElement jsonElement = JsonParser.parseString(params);
        if(jsonElement.isJsonNull() || !jsonElement.isJsonObject()){
            LogUtil.terminal(LogUtil.LogType.e, null, "CGBiWrapper",
                    StringTable.getString(804) + params);
            return;
        }
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // All six keys must be present before any value is read. The first missing key is logged
        // and stops the report; for example, input without "currency" logs "missing key:currency".
        for (String key : new String[]{"AdUnit_format", "publisher_revenue", "id", "currency", "network_name", "ad_source"}) {
            if (!jsonObject.has(key)) {
                LogUtil.terminal(LogUtil.LogType.e, null, "CGBiWrapper", "missing key:" + key);
                return;
            }
        }
        HashMap<String,Object> map = new HashMap<>();
        map.put("AdUnit_format",jsonObject.get("AdUnit_format").getAsString());
        // publisher_revenue is stored as a double and the other five values as strings.
        // getAsDouble accepts a number or a numeric string such as "0.0125" and throws on
        // non-numeric text.
        map.put("publisher_revenue",jsonObject.get("publisher_revenue").getAsDouble());
        map.put("id",jsonObject.get("id").getAsString());
        map.put("currency",jsonObject.get("currency").getAsString());
        map.put("network_name",jsonObject.get("network_name").getAsString());
        map.put("ad_source",jsonObject.get("ad_source").getAsString());
        CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.ad_revdata,map);
    }
}
