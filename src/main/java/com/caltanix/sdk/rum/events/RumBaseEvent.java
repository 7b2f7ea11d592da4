/*
 * Builds one telemetry event as two Gson objects: attributes holds identity fields (app id, data
 * version, event name, a random id, a timestamp, session and user), and properties holds app and
 * device details. The constructor fills both from global context helpers. Subclasses then add
 * their own keys to properties. trace() logs the event and passes it, with its mType, to CGRum.
 * toString nests properties inside attributes under the key "properties".
 */
package com.caltanix.sdk.rum.events;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import device.PrivacyDeviceInfo;

/**
 * rumログ統計のベースクラス
 */
public class RumBaseEvent {
    private static final String LOG_TAG = "RumBaseEvent";

    /**
     * Top-level event fields; toString adds properties into this object as a nested member.
     */
    protected JsonObject attributes;
    protected JsonObject properties;

    public String eventName;
    /**
     * Report type handed to CGRum in trace(); subclasses may replace it after calling this
     * constructor.
     */
    protected CGRumImpl.RumType mType = CGRumImpl.RumType.RUM_NORMAL;

    private static CGLogUtil mLogUtil = new CGLogUtil("rum", RumBaseEvent.class.getSimpleName());

    public RumBaseEvent(String eventName) {
        this.eventName = eventName;

        Context context = ContextConstantUtils.getActiveContext();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String userID = userInfo == null ? null : userInfo.getUid();
        String appVersion = DeviceUtils.getGameVersionName(context);
        int buildCode = DeviceUtils.getGameVersionCode(context);

        // Both objects exist before the context check, so the getters, toString and trace never
        // see null fields, even for an event built without context.
        attributes = new JsonObject();
        properties = new JsonObject();

        // With no active context the event keeps empty attributes and properties, including no
        // event name or timestamp.
        if (context == null) return;

        // Any exception here is printed and swallowed, so the event keeps whichever fields were
        // added before the failure.
        try {
            attributes.addProperty("app_id", CGRum.getInstance().getAppId());
            /** 表示游戏的数据版本*/
            attributes.addProperty("data_version", CGRum.getInstance().getAppVersion());
            /** 当前事件名称*/
            attributes.addProperty("event", eventName);
            /** 随机生成UUID*/
            attributes.addProperty("rum_id", DeviceUtils.createUuid());
            long ts = SystemUtil.getAppLiveTime();

            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("rum ts :" + ts)
                    .build());
            // A non-positive app-live time falls back to wall-clock milliseconds, so ts = 0 sends
            // System.currentTimeMillis(); either value is sent as a string.
            String tsStr = (ts <= 0 ? System.currentTimeMillis() : ts) + "";
            attributes.addProperty("ts", tsStr);
            // Session and user ids are left out entirely when null or empty, rather than written
            // as blank values.
            if(!TextUtils.isEmpty(CGSDKBiSession.getSessionId())){
                attributes.addProperty("session_id", CGSDKBiSession.getSessionId());
            }

            if(!TextUtils.isEmpty(userID)){
                attributes.addProperty("user_id", userID);
            }

            /** 游戏的应用版本*/
            properties.addProperty("app_version", appVersion);
            /** 游戏的buildcode*/
            properties.addProperty("app_build_code", buildCode);
            /** 当前sdk的版本*/
            properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            /** 用户设备型号*/
            properties.addProperty("device", PrivacyDeviceInfo.getInstance().getDeviceName());
            /** 操作系统*/
            properties.addProperty("os", DeviceUtils.getOsName());
            /** 系统版本号*/
            properties.addProperty("os_version", PrivacyDeviceInfo.getInstance().getOsVersion());
            /** 设备安卓ID*/
            properties.addProperty("android_id", PrivacyDeviceInfo.getInstance().getAndroidID());

            // Fixed at "success" here; nothing shown changes it.
            properties.addProperty("http_status", "success");

                // Carrier is added only when non-empty, while the signature is added whatever it
                // returns.
                String carrier = PrivacyDeviceInfo.getInstance().getCarrier();
                if (!TextUtils.isEmpty(carrier))
                    properties.addProperty("carrier", carrier);
                String sha1 = DeviceUtils.getSHA1Signature(context);
                properties.addProperty("sha-1", sha1);

            //国际版属性
            if(!ContextConstantUtils.IS_CHINA) {
                //GPS版本号
                String gpsVersion = SystemUtil.getAppVersion("com.android.vending");
                // Play Store version is added only in the non-China build and only when non-empty.
                if(!TextUtils.isEmpty(gpsVersion)) {
                    properties.addProperty("android_gps_version", gpsVersion);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JsonObject getAttributes() {
        return attributes;
    }

    public JsonObject getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        try {
            // Changes attributes itself, so after a call getAttributes also contains "properties".
            // Repeated calls replace that same key instead of adding another.
            attributes.add("properties",properties);
            return attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void trace() {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("RUM Trace event: " + eventName +" attributes = "+attributes.toString() +" properties = "+properties.toString())
                .build());

        // Hands the whole event, not a copy of its JSON, to CGRum with the current report type.
        CGRum.getInstance().traceEvent(this, mType);
    }
}
