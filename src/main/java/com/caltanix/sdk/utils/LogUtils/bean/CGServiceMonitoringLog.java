/*
 * Builds a service-monitoring log record whose data lives in a Gson JsonObject. Each Builder
 * setter writes one JSON key, and the error code, event type, module, sub-module, service name and
 * request status code setters also fill the matching field that the getters return directly. The
 * constructor is private, so instances come only from Builder, which seeds the JSON with the
 * current network type before any setter runs. The getters for level, log text, tag and type read
 * back from the JSON and return an empty string when the key was never set, while getParamsJson
 * serializes the whole object.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

public class CGServiceMonitoringLog extends CGBaseLogBean {

    /**
     * Defaults to true, so a record counts as sendable unless Builder.isSend(false) was called.
     */
    private boolean isInerSend = true;
    /**
     * Mirrors the request_status_code JSON key so callers can read it as an int without parsing
     * the JSON.
     */
    private int requestStatusCode;

    private CGServiceMonitoringLog() {
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public StatisticsAlarmsParams.EventType getEventType() {
        return eventType;
    }

    @Override
    public String getLogLevel() {
        // Only logLevel writes this key, and it stores level.name(), the enum constant's name.
        if (mJsonObject.has("log_level")) {
            return mJsonObject.get("log_level").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public String getLogs() {
        if (mJsonObject.has("log")) {
            return mJsonObject.get("log").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public String getModule() {
        return module;
    }

    @Override
    public String getParamsJson() {
        // Serializes every key added so far, including current_state from the Builder constructor,
        // so two records built with the same setters can still differ if the network type changed.
        return mJsonObject.toString();
    }

    public int getRequestStatusCode() {
        return requestStatusCode;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getSubModule() {
        return subModule;
    }

    @Override
    public String getTag() {
        // Reads call_stack_symbols, which no setter in this Builder writes, so records built
        // through these setters alone return an empty string here.
        if (mJsonObject.has("call_stack_symbols")) {
            return mJsonObject.get("call_stack_symbols").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public String getType() {
        if (mJsonObject.has("log_type")) {
            return mJsonObject.get("log_type").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public boolean isSend() {
        return isInerSend;
    }

    public static class Builder {

        /**
         * The single instance that every setter mutates; build hands out this same object, so
         * calling setters after build still changes the log already returned.
         */
        private CGServiceMonitoringLog serviceMonitoringLog;

        public Builder() {
            this.serviceMonitoringLog = new CGServiceMonitoringLog();

            this.serviceMonitoringLog.mJsonObject = new JsonObject();

            // Recorded once at construction, so the value reflects the network type when the
            // Builder was created, not when the log is sent.
            this.serviceMonitoringLog.mJsonObject.addProperty("current_state", SystemUtil.getNetworkType(ContextConstantUtils.getActiveContext()));
        }

        public CGServiceMonitoringLog build() {
            return this.serviceMonitoringLog;
        }

        public Builder eTag(String eTag) {
            this.serviceMonitoringLog.mJsonObject.addProperty("config_etag", eTag);

            return this;
        }

        public Builder errorCode(int code) {
            this.serviceMonitoringLog.errorCode = code;
            // Gson addProperty replaces an existing key, so calling a setter twice keeps only the
            // last value, in both the field and the JSON.
            this.serviceMonitoringLog.mJsonObject.addProperty("error_code", code);

            return this;
        }

        public Builder isSend(boolean isSend) {
            this.serviceMonitoringLog.isInerSend = isSend;

            return this;
        }

        public Builder logLevel(CGLog.LogLevel level) {
            this.serviceMonitoringLog.mJsonObject.addProperty("log_level", level.name());

            return this;
        }

        public Builder logType(CGLog.LogType type) {
            // A null type is stored as an empty string, which getType then returns just as if the
            // key were missing.
            this.serviceMonitoringLog.mJsonObject.addProperty("log_type", type != null ? type.name() : "");

            return this;
        }

        public Builder setEventType(StatisticsAlarmsParams.EventType type) {
            this.serviceMonitoringLog.eventType = type;
            // type must be non-null, because type.name() dereferences it.
            this.serviceMonitoringLog.mJsonObject.addProperty("event_type", type.name());

            return this;
        }

        public Builder setGameserverId(String gameServerId) {
            this.serviceMonitoringLog.mJsonObject.addProperty("gameserver_id", gameServerId);

            return this;
        }

        public Builder setHttpLatency(int latency) {
            this.serviceMonitoringLog.mJsonObject.addProperty("http_latency", latency);

            return this;
        }

        public Builder setHttpStatus(String httpStatus) {
            this.serviceMonitoringLog.mJsonObject.addProperty("http_status", httpStatus);

            return this;
        }

        public Builder setHttpUrl(String url) {
            this.serviceMonitoringLog.mJsonObject.addProperty("http_url", url);

            return this;
        }

        public Builder setModule(String module) {
            this.serviceMonitoringLog.module = module;
            this.serviceMonitoringLog.mJsonObject.addProperty("module", module);

            return this;
        }

        public Builder setReceivedTs(long received) {
            this.serviceMonitoringLog.mJsonObject.addProperty("received_ts", received);

            return this;
        }

        public Builder setRequestId(String requestId) {
            this.serviceMonitoringLog.mJsonObject.addProperty("req_id", requestId);

            return this;
        }

        public Builder setRequestSize(int size) {
            this.serviceMonitoringLog.mJsonObject.addProperty("request_size", size);

            return this;
        }

        public Builder setRequestStatusCode(int code) {
            this.serviceMonitoringLog.requestStatusCode = code;
            this.serviceMonitoringLog.mJsonObject.addProperty("request_status_code", code);

            return this;
        }

        public Builder setRequestTs(long requestTs) {
            this.serviceMonitoringLog.mJsonObject.addProperty("request_ts", requestTs);

            return this;
        }

        public Builder setResponseData(String responseData) {
            // The response body goes under the log key, which is what getLogs returns.
            this.serviceMonitoringLog.mJsonObject.addProperty("log", responseData);

            return this;
        }

        public Builder setResponseSize(int size) {
            this.serviceMonitoringLog.mJsonObject.addProperty("response_size", size);

            return this;
        }

        public Builder setServiceName(String serviceName) {
            this.serviceMonitoringLog.serviceName = serviceName;
            this.serviceMonitoringLog.mJsonObject.addProperty("service_name", serviceName);

            return this;
        }

        public Builder setSubModule(String subModule) {
            this.serviceMonitoringLog.subModule = subModule;
            this.serviceMonitoringLog.mJsonObject.addProperty("sub_module", subModule);

            return this;
        }

        public Builder setTargetUserId(String userId) {
            this.serviceMonitoringLog.mJsonObject.addProperty("target_user_id", userId);

            return this;
        }
    }
}
