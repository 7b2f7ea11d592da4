/*
 * Passes RUM monitoring and event calls from Unity to the CGRum singleton through static methods.
 * The short traceServiceMonitoring overload goes to traceServiceMonitoring. The longer overload
 * sends request details to traceApiMonitoring. trackEvent with data parses the JSON text into an
 * object before tracing it. When the data is empty it falls back to a name-only event, and when
 * parsing fails the event is dropped.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.events.RumBaseEvent;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CGRumWrapper {

    private static final String LOG_TAG = CGRumWrapper.class.getSimpleName();

    /**
     * @param moduleName        module名称
     * @param serviceName       service名称
     * @param apiName           api名称
     * @param apiType           api类型
     * @param bizCode           业务code
     * @param bizSubCode        子业务code
     */
    public static void traceServiceMonitoring(final String moduleName,
                                       final String serviceName,
                                       final String apiName,
                                       final int apiType,
                                       final int bizCode,
                                       final int bizSubCode) {
        CGRum.getInstance().traceServiceMonitoring(
                moduleName,
                serviceName,
                apiName,
                apiType,
                bizCode,
                bizSubCode
        );
    }


    /**
     * @param moduleName        module名称
     * @param serviceName       service名称
     * @param apiName           api名称
     * @param apiType           api类型
     * @param bizCode           业务code
     * @param bizSubCode        子业务code
     * @param domain            Domain
     * @param uri               Uri
     * @param method            Method
     * @param latency           耗时
     * @param responseSize      响应大小
     */
    public static void traceServiceMonitoring(final String moduleName,
                                       final String serviceName,
                                       final String apiName,
                                       final int apiType,
                                       final int bizCode,
                                       final int bizSubCode,
                                       final String domain,
                                       final String uri,
                                       final String method,
                                       final long latency,
                                       final long responseSize) {
        // Although it shares the method name, this overload reports through traceApiMonitoring,
        // adding domain, uri, method, latency and response size and passing null for the last
        // argument.
        CGRum.getInstance().traceApiMonitoring(
                moduleName,
                serviceName,
                apiName,
                apiType,
                bizCode,
                bizSubCode,
                domain,
                uri,
                method,
                latency,
                responseSize,
                null
        );
    }

    /**
     * @param eventName 事件名称
     */
    public static void trackEvent(final String eventName) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "rum wrapper trace event token = " + eventName);
        // A RumBaseEvent carries only the event name, with no extra data.
        CGRum.getInstance().traceEvent(new RumBaseEvent(eventName));
    }

    /**
     * @param eventName 事件名称
     */
    public static void trackEvent(final String eventName, final String jsonData) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "rum wrapper trace event token = " + eventName);
        // Null and "" behave the same way here: both fall back to the name-only overload.
        if (TextUtils.isEmpty(jsonData)) {
            trackEvent(eventName);
        } else {
            try {
                // Malformed text makes parse throw, and valid JSON that is not an object, such as
                // "[1]", makes getAsJsonObject throw; either way control reaches the catch and no
                // event is traced.
                JsonObject jsData = new JsonParser().parse(jsonData).getAsJsonObject();
                RumTraceNormalEvent rumTraceNormalEvent = new RumTraceNormalEvent(eventName, jsData);
                CGRum.getInstance().traceEvent(rumTraceNormalEvent);
            } catch (Exception e) {
                // The failure is only printed, and the caller gets no sign that the event was
                // dropped.
                e.printStackTrace();
            }
        }
    }
}
