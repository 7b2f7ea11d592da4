/*
 * Builds account-module log records and hands them to LogUtil. logMessage and its level shortcuts
 * make a CGNormalReportLog sent through LogUtil.terminal. The trace methods make a
 * CGEventReportLog with a begin, fail, record or success event type sent through
 * LogUtil.traceEvent. Every record is tagged CGBaseLogBean.ACCOUNT_MODULE, and a non-null CGError
 * adds its code and JSON text.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;

public class AccountLogger {

    public static void logMessage(String tag1, String tag2, String logDetail, CGLog.LogLevel logLevel, CGLog.LogType logType, CGError errCode) {
        logMessageWithTags(tag1, tag2, null, null, logDetail, logLevel, logType, errCode);
    }

    public static void logMessageWithTags(String tag1, String tag2, String eventTag, String eventType, String logDetail, CGLog.LogLevel logLevel, CGLog.LogType logType, CGError errCode) {
        // tag1 becomes the log tag and tag2 the method name; every plain log gets GLOBAL_MODULE as
        // its sub-module.
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(tag1, CGBaseLogBean.ACCOUNT_MODULE).subModule(CGBaseLogBean.GLOBAL_MODULE).logType(logType).logLevel(logLevel).methodName(tag2);
        if (!TextUtils.isEmpty(eventTag)) {
            builder.eTag(eventTag);
        }
        if (!TextUtils.isEmpty(eventType)) {
            // The eventType string is stored as event parameters, not as an event type, and an
            // empty string is dropped just like null.
            builder.eventParams(eventType);
        }
        if (errCode != null) {
            builder.errorCode(errCode.getErrCode());
            // The error's JSON is appended to the text, so a detail of "token expired" becomes
            // "token expired error:" followed by that JSON.
            logDetail = logDetail + " error:" + errCode.toJsonString();
        }
        builder.logs(logDetail);
        LogUtil.terminal(builder.build());
    }

    public static void logDebug(String tag1, String tag2, String logDetail) {
        logMessage(tag1, tag2, logDetail, CGLog.LogLevel.d, null, null);
    }

    public static void traceBeginEvent(String module, String tag, String event, JsonObject extra, String logDetail) {
        traceEventInternal(module, tag, event, extra, logDetail, CGLog.EventType.begin, CGLog.LogLevel.d, null);
    }

    public static void logRumDebug(String tag1, String tag2, String logDetail) {
        logMessage(tag1, tag2, logDetail, CGLog.LogLevel.d, CGLog.LogType.rum, null);
    }

    public static void logRumError(String tag1, String tag2, String logDetail, CGError errCode) {
        logMessage(tag1, tag2, logDetail, CGLog.LogLevel.e, CGLog.LogType.rum, errCode);
    }

    public static void traceFailEvent(String module, String tag, String event, JsonObject extra, String logDetail, CGError errCode) {
        traceEventInternal(module, tag, event, extra, logDetail, CGLog.EventType.fail, CGLog.LogLevel.e, errCode);
    }

    public static void traceRecordEvent(String module, String tag, String event, JsonObject extra, String logDetail, CGError errCode) {
        traceEventInternal(module, tag, event, extra, logDetail, CGLog.EventType.record, CGLog.LogLevel.d, errCode);
    }

    public static void traceSuccessEvent(String module, String tag, String event, JsonObject extra, String logDetail) {
        traceEventInternal(module, tag, event, extra, logDetail, CGLog.EventType.success, CGLog.LogLevel.d, null);
    }

    private static void traceEventInternal(String module, String tag, String event, JsonObject extra, String logDetail, CGLog.EventType eventType, CGLog.LogLevel logLevel, CGError errCode) {
        try {
            // Tag comes first and module third. The event becomes the method name, and the log
            // type is rum for every trace. A non-null errCode raises the level to e, so
            // traceRecordEvent with an error logs as an error rather than at d.
            CGEventReportLog.Builder builder = new CGEventReportLog.Builder(tag, CGBaseLogBean.ACCOUNT_MODULE, module)
                    .eventType(eventType)
                    .methodName(event)
                    .logType(CGLog.LogType.rum)
                    .logLevel(errCode != null ? CGLog.LogLevel.e : logLevel)
                    .logs(logDetail);
            if (extra != null) {
                builder.eventParams(extra.toString());
            }
            if (errCode != null) {
                builder.errorCause(errCode.toJsonString()).errorCode(errCode.getErrCode());
            }
            LogUtil.traceEvent(builder.build());
        } catch (Exception e) {
            // Any Exception from building or sending the trace is printed and not passed to the
            // caller; logMessageWithTags has no such guard.
            e.printStackTrace();
        }
    }
}
