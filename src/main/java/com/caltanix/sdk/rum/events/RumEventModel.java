/*
 * Builds org.json payloads for RUM server reports. The two init methods create the same set of
 * device and app fields plus a caller-given path; they differ only in where "appid" comes from.
 * The two build methods then stamp payment steps or payment errors onto an object, creating one if
 * given null. Each method prints a JSONException and returns whatever was filled so far.
 */
package com.caltanix.sdk.rum.events;

import android.app.Activity;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.utils.DeviceUtils;

import device.PrivacyDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * rum服务器统计数据模型
 */
public class RumEventModel {
    public RumEventModel() {
    }

    /**
     * 初始化基础数据模型
     */
    public JSONObject initNormalModel(String path) {
        // Game version is read through the current activity, not the active context used by
        // RumBaseEvent.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        // A missing user is sent as an empty "user" string, whereas RumBaseEvent omits user_id in
        // that case.
        String userID = userInfo == null ? "" : userInfo.getUid();

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("sdk_version",ContextConstantUtils.getSdkVersion());
            jsonData.put("game_version",DeviceUtils.getGameVersionCode(activity));
            jsonData.put("os",DeviceUtils.getOsName());
            jsonData.put("android_id",PrivacyDeviceInfo.getInstance().getAndroidID());
            jsonData.put("appid",CGRum.getInstance().getAppId());
            jsonData.put("user",userID);
            jsonData.put("os_version",PrivacyDeviceInfo.getInstance().getOsVersion());
            jsonData.put("device",PrivacyDeviceInfo.getInstance().getDeviceName());
            // Gateway is always the literal "googleiap" in both models.
            jsonData.put("gateway","googleiap");
            jsonData.put("time_zone",DeviceUtils.getCurrentTimeZone());
            jsonData.put("carrier",PrivacyDeviceInfo.getInstance().getCarrier());
            jsonData.put("path",path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonData;
    }

    /**
     * Same fields as initNormalModel, except that appid comes from the caller instead of CGRum.
     */
    public JSONObject initPaymentModel(String path,String appId) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String userID = userInfo == null ? "" : userInfo.getUid();

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("sdk_version",ContextConstantUtils.getSdkVersion());
            jsonData.put("game_version",DeviceUtils.getGameVersionCode(activity));
            jsonData.put("os",DeviceUtils.getOsName());
            jsonData.put("android_id",PrivacyDeviceInfo.getInstance().getAndroidID());
            jsonData.put("appid",appId);
            jsonData.put("user",userID);
            jsonData.put("os_version",PrivacyDeviceInfo.getInstance().getOsVersion());
            jsonData.put("device",PrivacyDeviceInfo.getInstance().getDeviceName());
            jsonData.put("gateway","googleiap");
            jsonData.put("time_zone",DeviceUtils.getCurrentTimeZone());
            jsonData.put("carrier",PrivacyDeviceInfo.getInstance().getCarrier());
            jsonData.put("path",path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonData;
    }

    /**
     * 充值流程
     */
    public JSONObject buildPaymentActions(JSONObject needJson,String productID,String tranitionID){
        // Changes and returns the caller's object. Only a null argument gets a new object.
        try {
            if (needJson == null) {
                needJson = new JSONObject();
            }
            // Null product and transaction ids are skipped, so earlier values in needJson survive;
            // "created" is always overwritten with the current time.
            if(productID != null){
                needJson.put("product_id",productID);
            }
            if(tranitionID != null){
                // The transaction id is stored under the key "through_cargo".
                needJson.put("through_cargo",tranitionID);
            }

            needJson.put("created",System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return needJson;
    }

    /**
     * 充值错误
     */
    public JSONObject buildPaymentErrors(JSONObject needJson,int errorCode,String errorMsg){
        try {
            if (needJson == null) {
                needJson = new JSONObject();
            }

            // With org.json, putting a null errorMsg removes any existing "error_msg" key instead
            // of storing null.
            needJson.put("error_msg",errorMsg);
            needJson.put("error_code",errorCode);
            needJson.put("created",System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return needJson;
    }
}
