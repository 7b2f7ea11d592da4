/*
 * Assembles the JSON payloads sent with BI and self-attribution events and filters which custom
 * event and parameter names may be sent. Two builders return org.json objects (attribution header,
 * filtered params) and two return Gson objects (new-user properties, device and install base
 * data). Every builder reads shared state from CGBi, CGSDKBiSession, ContextConstantUtils and
 * local storage at call time, so the results reflect whatever session, user and activity are
 * current when called. Each builder catches its own exceptions and returns whatever it had filled
 * in so far, not an error.
 */
package com.caltanix.sdk.bi.data;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.bi.events.BiKpiNewUserEvent;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import device.PrivacyDeviceInfo;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CGBiDataMsg implements Proguard{
    public static final String CG_BI_DATA_TAG = "bi_data";

    /**
     * Builds the attribution header for one event from the caller's name and timestamp plus the
     * current session, app tag and last stored user id; if a put throws, the object is returned
     * with only the fields written before it.
     */
    public static JSONObject getBiAttributionData(String eventName, long eventTimeStamp){
        JSONObject bi_json = new JSONObject();
        try{
            String data_version = CGBi.getDataVersion();
            // An empty or null data version from CGBi is sent as "2.0".
            bi_json.put("data_version", TextUtils.isEmpty(data_version) ? "2.0" : data_version);
            bi_json.put("session_id", CGSDKBiSession.getSessionId());
            bi_json.put("app_id", CGBi.getAppTag());
            bi_json.put("ts", eventTimeStamp);
            bi_json.put("event", eventName);
            // The user id is read from the active context's storage with a null default, so a
            // missing entry becomes "unknown" on the next line.
            String user_id = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
            bi_json.put("user_id", TextUtils.isEmpty(user_id) ? "unknown" : user_id);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return bi_json;
    }


    /**
     * Reuses the properties a fresh new-user event carries, for example the China-only
     * install_channelid, then adds the current session id when it is non-empty.
     */
    public static JsonObject getBiProperties(){
        JsonObject  property = new JsonObject();
        try{
            BiKpiNewUserEvent biEvent = new BiKpiNewUserEvent();
            property = biEvent.getProperties();
            String sessionId = CGSDKBiSession.getSessionId();
            if(!TextUtils.isEmpty(sessionId)){
                property.addProperty("session_id", sessionId);
            }
            // Drops data_from when present so that key never reaches the caller's payload.
            if(property.has("data_from")){
                property.remove("data_from");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return property;
    }


    /**
     * Collects device, OS, ad-id, language and install-source fields from the current activity; on
     * an exception the fields already added stay and the rest are missing.
     */
    public static JsonObject getSelfAttributionBaseData(){
        JsonObject baseData = new JsonObject();
       try{
           Activity currentActivity = ContextConstantUtils.getCurrentActivity();
           String sessionId = CGSDKBiSession.getSessionId();
           if (!TextUtils.isEmpty(sessionId)) {
               baseData.addProperty("session_id", sessionId);
           }
           baseData.addProperty("app_version", DeviceUtils.getGameVersionName(currentActivity) + "." + DeviceUtils.getGameVersionCode(currentActivity));
           baseData.addProperty("os", DeviceUtils.getOsName());
           baseData.addProperty("os_version", PrivacyDeviceInfo.getInstance().getOsVersion());
           baseData.addProperty("android_id", PrivacyDeviceInfo.getInstance().getAndroidID());
           baseData.addProperty("device", PrivacyDeviceInfo.getInstance().getDeviceName());

           // China builds send only the stored OAID under "oaid"; other builds send the Google ad
           // id as "gaid" plus any stored Huawei OAID under "oaid", and an empty value is left
           // out.
           if(ContextConstantUtils.IS_CHINA){
               String dd_oaid = LocalStorageUtils.retrieve(currentActivity, "dd_oaid_tag", null);
               if(!TextUtils.isEmpty(dd_oaid)){
                   baseData.addProperty("oaid", dd_oaid);
               }
           }
           else{
               String gaid = PrivacyDeviceInfo.getInstance().getGoogleAdId();
               if (!TextUtils.isEmpty(gaid)) {
                   baseData.addProperty("gaid", gaid);
               }
               String huawei_oaid = LocalStorageUtils.retrieve(currentActivity, "huawei_oaid", null);
               if(!TextUtils.isEmpty(huawei_oaid)){
                   baseData.addProperty("oaid", huawei_oaid);
               }
           }
           // The game's own language code wins; the system language is used only when the game
           // code is empty.
           String game_code = LanguageResourceUtils.getGameLanguageCode();
           if (!TextUtils.isEmpty(game_code)) {
               baseData.addProperty("lang", game_code);
           } else {
               baseData.addProperty("lang", SystemUtil.getLanguageCode());
           }

           // A non-empty install source from CGBi is used; otherwise the value stored under
           // install_source_network is used, and if both are empty the key is omitted.
           String install_source = CGBi.getInstance().getInstallSource();
           if (!TextUtils.isEmpty(install_source)) {
               baseData.addProperty("install_source", install_source);
           }
           else{
               // fall back to the install source stored from the network
               String install_channelid = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "install_source_network", null);
               if(!TextUtils.isEmpty(install_channelid)){
                   baseData.addProperty("install_source", install_channelid);
               }
           }

           baseData.addProperty("install_ts",SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity()));
           baseData.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(currentActivity));

           baseData.addProperty("ua", SystemUtil.getWebAgent());
       }
       catch (Exception e){
           e.printStackTrace();
       }
        return baseData;
    }



    /**
     * Returns a copy holding only keys param_1 to param_10, each value turned into a string, e.g.
     * {"param_2": 5, "foo": 1} gives {"param_2": "5"}; a null input returns null, and a key that
     * throws is skipped while the loop goes on.
     */
    public static JSONObject getAvailableParams(JSONObject params){
        if(params == null){
            return null;
        }
        JSONObject obj = new JSONObject();
        Iterator<String> it = params.keys();
        while (it.hasNext()){
            try
            {
                String key = it.next();
                if (isAvailableSelfAttributionParamName(key)){
                    obj.put(key, String.valueOf(params.get(key)));
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return obj;
    }


    /**
     * Accepts event_1 to event_30 only; event_0, event_01 and event_31 fail, and a null name
     * throws from Pattern.matcher.
     */
    public static boolean isAvailableSelfAttributionEventName(String event_name){
        Pattern pattern = Pattern.compile("^event_(?:[1-9]|[12]\\d|30)$");
        Matcher matcher = pattern.matcher(event_name);
        if(matcher.matches()){
            return  true;
        }
        else{
            return false;
        }
    }

    public static boolean isAvailableSelfAttributionParamName(String param_name){
        // Accepts param_1 to param_10 only, so param_0, param_01 and param_11 are rejected.
        Pattern pattern = Pattern.compile("^param_(?:[1-9]|10)$");
        Matcher matcher = pattern.matcher(param_name);
        if(matcher.matches()){
            return  true;
        }
        else{
            return false;
        }
    }

}
