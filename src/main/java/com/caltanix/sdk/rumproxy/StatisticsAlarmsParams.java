/*
 * Alarm payload. The constructor copies type, module, error codes and service name from a log
 * bean, and callers may set the other public fields directly. toJson flattens everything into one
 * JSON string with "cg__"-prefixed keys and leaves out empty or unset values, so the output
 * contains only fields that were actually given.
 */
package com.caltanix.sdk.rumproxy;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.google.gson.JsonObject;

/**
 * 统计报警参数体
 */
public class StatisticsAlarmsParams {

    public enum EventType {
        cg__crash_event,//Crash Event
        cg__server_failure_event,//服务器失败Event
        cg__client_failure_event,//客户端失败Event

    }

    /**
     * Default type, kept when the bean reports no event type and replaced otherwise.
     */
    public EventType eventType = EventType.cg__client_failure_event;

    public String environment;

    public String dataVersion;
    public String gameId;
    public String appVersion;
    public String platform;//平台
    public String moduleName;
    public String subModuleName;
    public long eventTimestamp;
    public String sdkVersion;
    public int errorCode;
    public String thirdSdkErrorCode;
    public String serviceName;
    public int requestStatusCode;//服务器相关错误码
    public JsonObject properties;//业务相关属性字段


    /**
     * The bean must be non-null; CGRumProxy checks for null before calling. Environment, versions,
     * game id, platform, timestamp and properties stay unset unless a caller assigns them.
     */
    public StatisticsAlarmsParams(CGBaseLogBean cgServerAbnormal){
        if(cgServerAbnormal.getEventType() != null) {
            this.eventType = cgServerAbnormal.getEventType();
        }
        this.moduleName = cgServerAbnormal.getModule();
        this.subModuleName = cgServerAbnormal.getSubModule();
        this.errorCode = cgServerAbnormal.getErrorCode();
        this.thirdSdkErrorCode = cgServerAbnormal.getThirdSdkErrorCode();
        this.serviceName = cgServerAbnormal.getServiceName();
    }

    /**
     * Null or empty strings are skipped, so the key is absent instead of being sent as "".
     */
    public void putIfNotEmpty(JsonObject obj, String key, String value) {
        if (obj != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
            obj.addProperty(key, value);
    }

    public String toJson() {
        JsonObject obj = new JsonObject();

        putIfNotEmpty(obj, "cg__event_name", eventType.name());
        putIfNotEmpty(obj, "cg__environment",environment);
        putIfNotEmpty(obj, "cg__data_version",dataVersion);
        putIfNotEmpty(obj, "cg__game_id", gameId);
        putIfNotEmpty(obj, "cg__app_version", appVersion);
        putIfNotEmpty(obj, "cg__platform", platform);
        putIfNotEmpty(obj, "cg__module_name", moduleName);
        putIfNotEmpty(obj, "cg__submodule_name", subModuleName);
        // Zero counts as unset for every numeric field: timestamp 0, errorCode 0 or status 0 is
        // omitted, while a value such as -1 is written as "-1".
        String tsStr = eventTimestamp == 0 ? null : String.valueOf(eventTimestamp);
        putIfNotEmpty(obj, "cg__event_ts", tsStr);
        putIfNotEmpty(obj, "cg__sdk_version", sdkVersion);
        String errorCodeStr = errorCode == 0 ? null : String.valueOf(errorCode);
        putIfNotEmpty(obj, "cg__error_code", errorCodeStr);
        putIfNotEmpty(obj, "cg__thirdsdk_error_code", thirdSdkErrorCode);
        putIfNotEmpty(obj, "cg__service_name", serviceName);
        String statusCodeStr = requestStatusCode == 0 ? null : String.valueOf(requestStatusCode);
        putIfNotEmpty(obj, "cg__request_status_code", statusCodeStr);
        // Properties go in as a JSON string value, not a nested object. An empty object still
        // serializes to "{}", which is non-empty, so the key is included.
        if (properties != null) {
            putIfNotEmpty(obj, "cg__properties", properties.toString());
        }

        return obj.toString();
    }


}
