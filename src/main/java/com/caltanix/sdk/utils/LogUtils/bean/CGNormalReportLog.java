/*
 * Builds general report logs. A nested builder writes each value to a JsonObject and mirrors
 * module, serviceName, subModule, errorCode, eventType and thirdSdkErrorCode into the inherited
 * fields. Unlike the other beans here, its builder can switch isSend off. The getters read back
 * single keys and return an empty string when a key is absent. getLogs returns the log text as
 * stored rather than composing a line.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

public class CGNormalReportLog extends CGBaseLogBean {
    /**
     * Starts as true; only the builder's isSend method changes it.
     */
    private boolean isInerSend = true;

    public CGNormalReportLog() {
    }

    public static class Builder {
        private CGNormalReportLog currentLog = new CGNormalReportLog();

        public Builder() {
            currentLog.mJsonObject = new JsonObject();
        }

        /**
         * Leaves eventName unset, because no method in this builder writes it.
         */
        public Builder(String className, String moduleStr) {
            currentLog.mJsonObject = new JsonObject();
            currentLog.module = moduleStr;
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            currentLog.mJsonObject.addProperty("module", moduleStr);
        }

        public CGNormalReportLog build() {
            return currentLog;
        }

        public CGNormalReportLog.Builder logType(CGLog.LogType type) {
            // A null type is kept as an empty string instead of failing.
            currentLog.mJsonObject.addProperty("log_type", type != null ? type.name() : "");
            return this;
        }

        public CGNormalReportLog.Builder className(String className) {
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            return this;
        }

        public CGNormalReportLog.Builder module(String moduleStr) {
            currentLog.module = moduleStr;
            currentLog.mJsonObject.addProperty("module", moduleStr);
            return this;
        }

        public CGNormalReportLog.Builder logLevel(CGLog.LogLevel level) {
            // level must be non-null because name() is called on it; the same holds for eventType.
            currentLog.mJsonObject.addProperty("log_level", level.name());
            return this;
        }

        public CGNormalReportLog.Builder eventParams(String param) {
            currentLog.mJsonObject.addProperty("target_user_id", param);
            return this;
        }

        public CGNormalReportLog.Builder errorCode(int code) {
            currentLog.errorCode = code;
            currentLog.mJsonObject.addProperty("error_code", code);
            return this;
        }

        public CGNormalReportLog.Builder currentState(String str) {
            currentLog.mJsonObject.addProperty("current_state", str);
            return this;
        }

        public CGNormalReportLog.Builder methodName(String methodName) {
            currentLog.serviceName = methodName;
            currentLog.mJsonObject.addProperty("service_name", methodName);
            return this;
        }

        /**
         * 设置http/https 相关请求 url
         */
        public CGNormalReportLog.Builder setHttpUrl(String httpUrl) {
            currentLog.mJsonObject.addProperty("http_url", httpUrl);
            return this;
        }

        public CGNormalReportLog.Builder logs(String logs) {
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }

        public Builder eTag(String eTag) {
            // Uses the same config_etag key that CGEventReportLog.eventType fills with an enum
            // name; here the text is stored as passed.
            currentLog.mJsonObject.addProperty("config_etag", eTag);
            return this;
        }

        public Builder subModule(String subModuleStr) {
            currentLog.subModule = subModuleStr;
            currentLog.mJsonObject.addProperty("sub_module", subModuleStr);
            return this;
        }

        public Builder eventType(StatisticsAlarmsParams.EventType eventType) {
            currentLog.eventType = eventType;
            // eventType must not be null. Its name goes under event_type, while the enum itself
            // stays in the inherited field.
            currentLog.mJsonObject.addProperty("event_type", eventType.name());
            return this;
        }

        public Builder thirdSdkErrorCode(int code) {
            // The field gets the text form while the JSON gets a number, so 404 reads as "404"
            // from getThirdSdkErrorCode but as 404 in the payload.
            currentLog.thirdSdkErrorCode = String.valueOf(code);
            currentLog.mJsonObject.addProperty("thirdsdk_error_code", code);
            return this;
        }

        public Builder thirdSdkErrorCode(String errorCode) {
            currentLog.thirdSdkErrorCode = errorCode;
            // Both overloads write the same key, so the later call wins; a null string is stored
            // as JSON null.
            currentLog.mJsonObject.addProperty("thirdsdk_error_code", errorCode);
            return this;
        }

        public Builder isSend(boolean isSend) {
            // The JSON is not touched, so this flag never appears in getParamsJson.
            currentLog.isInerSend = isSend;
            return this;
        }
    }

    @Override
    public String getParamsJson() {
        // The payload carries every key set so far, including call_stack_symbols and module from
        // the two-argument constructor.
        return this.mJsonObject.toString();
    }

    @Override
    public String getType() {
        if (this.mJsonObject.has("log_type")) {
            return this.mJsonObject.get("log_type").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public String getTag() {
        if (this.mJsonObject.has("call_stack_symbols")) {
            return this.mJsonObject.get("call_stack_symbols").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public String getLogs() {
        // Returns the logs() text as stored, without the bracketed framing that CGEventReportLog
        // builds.
        if (this.mJsonObject.has("log")) {
            return this.mJsonObject.get("log").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public String getLogLevel() {
        if (this.mJsonObject.has("log_level")) {
            return this.mJsonObject.get("log_level").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public boolean isSend() {
        return isInerSend;
    }


}
