/*
 * Builds event report logs: a nested builder writes each value to a JsonObject and, for some
 * values, also into the inherited bean fields. The three-argument builder constructor is the only
 * place that sets eventName, which it takes from its method name argument. getParamsJson returns
 * the raw JSON. getLogs instead renders a bracketed line from the mirrored fields and a few JSON
 * keys, with an inner JSON object for the optional values. getString and appendField make missing
 * or null values show up as empty text instead of failing.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CGEventReportLog extends CGBaseLogBean {
    /**
     * There is no setter for this flag, so every event log reports isSend as true.
     */
    private boolean isInerSend = true;

    public CGEventReportLog() {

    }

    public static class Builder {
        private CGEventReportLog currentLog = new CGEventReportLog();

        public Builder() {
            currentLog.mJsonObject = new JsonObject();
        }

        /**
         * className is written only to the JSON, while moduleStr goes to both the module field and
         * the JSON. methodName becomes eventName, not serviceName.
         */
        public Builder(String className, String moduleStr, String methodName) {
            currentLog.mJsonObject = new JsonObject();
            currentLog.module = moduleStr;
            currentLog.eventName = methodName;
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            currentLog.mJsonObject.addProperty("module", moduleStr);
        }

        public CGEventReportLog build() {
            return currentLog;
        }

        public CGEventReportLog.Builder logType(CGLog.LogType type) {
            // Unlike logLevel and eventType, a null here is tolerated and stored as an empty
            // string.
            currentLog.mJsonObject.addProperty("log_type", type != null ? type.name() : "");
            return this;
        }

        public CGEventReportLog.Builder className(String className) {
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            return this;
        }

        public CGEventReportLog.Builder module(String moduleStr) {
            currentLog.module = moduleStr;
            currentLog.mJsonObject.addProperty("module", moduleStr);
            return this;
        }

        public CGEventReportLog.Builder logLevel(CGLog.LogLevel level) {
            // level must not be null, since name() is called on it.
            currentLog.mJsonObject.addProperty("log_level", level.name());
            return this;
        }

        public CGEventReportLog.Builder eventType(CGLog.EventType eventType) {
            currentLog.logEventType = eventType;
            // eventType must not be null. Its name is stored under config_etag, so getLogs prints
            // it in the fifth bracket.
            currentLog.mJsonObject.addProperty("config_etag", eventType.name());
            return this;
        }

        public CGEventReportLog.Builder eventParams(String param) {
            // Stored under target_user_id; getLogs prints it in its inner JSON as attrs.
            currentLog.mJsonObject.addProperty("target_user_id", param);
            return this;
        }

        public CGEventReportLog.Builder errorCode(int code) {
            currentLog.errorCode = code;
            currentLog.mJsonObject.addProperty("error_code", code);
            return this;
        }

        public CGEventReportLog.Builder errorCause(String str) {
            // Stored under current_state; getLogs shows it as error.
            currentLog.mJsonObject.addProperty("current_state", str);
            return this;
        }

        public CGEventReportLog.Builder methodName(String methodName) {
            // Fills serviceName, the third bracket in getLogs, not eventName.
            currentLog.serviceName = methodName;
            currentLog.mJsonObject.addProperty("service_name", methodName);
            return this;
        }

        public CGEventReportLog.Builder reservedParams(String str) {
            // Stored under source_state; getLogs shows it as extra.
            currentLog.mJsonObject.addProperty("source_state", str);
            return this;
        }

        public CGEventReportLog.Builder setHttpUrl(String httpUrl) {
            // http_url is kept in the JSON payload only and does not appear in getLogs.
            currentLog.mJsonObject.addProperty("http_url", httpUrl);
            return this;
        }

        public CGEventReportLog.Builder logs(String logs) {
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }

        public CGEventReportLog.Builder subModule(String subModuleStr) {
            currentLog.subModule = subModuleStr;
            currentLog.mJsonObject.addProperty("sub_module", subModuleStr);
            return this;
        }
    }

    @Override
    public String getParamsJson() {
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
        if (this.mJsonObject.has("call_stack_symbols") && !this.mJsonObject.get("call_stack_symbols").isJsonNull()) {
            return this.mJsonObject.get("call_stack_symbols").getAsString();
        } else {
            return "";
        }
    }

    /**
     * Wraps text in square brackets and turns null into an empty pair, so every field keeps its
     * slot.
     */
    private void appendField(StringBuilder stringBuilder, String text) {
        stringBuilder.append('[');
        if (text == null) {
            text = "";
        }
        stringBuilder.append(text);
        stringBuilder.append(']');
    }

    private String getString(String fieldName) {
        String fieldValue = "";
        if (mJsonObject != null && mJsonObject.has(fieldName)) {
            JsonElement jsonElement = mJsonObject.get(fieldName);
            // Missing keys and values stored as JSON null, which addProperty creates for null
            // strings, both yield an empty string.
            fieldValue = jsonElement == null || jsonElement.isJsonNull() ? "" : jsonElement.getAsString();
        }

        return fieldValue;
    }

    @Override
    public String getLogs() {
        // For new Builder("A", "payment", "init").logs("x").build(), this returns
        // [payment][A][][init][][{"log":"x"}]. serviceName and config_etag are unset and so print
        // as empty, and only the non-empty optional values enter the inner object.
        StringBuilder stringBuilder = new StringBuilder();

        appendField(stringBuilder, module);
        appendField(stringBuilder, getString("call_stack_symbols"));
        appendField(stringBuilder, serviceName);
        appendField(stringBuilder, eventName);
        appendField(stringBuilder, getString("config_etag"));

        JsonObject jsonObject = new JsonObject();
        String errorCode = this.getString("target_user_id");
        String currentState = this.getString("current_state");
        String sourceState = this.getString("source_state");
        String log = this.getString("log");

        // TextUtils.isEmpty treats null and "" alike, so empty values are left out of the inner
        // object rather than written as empty strings.
        if (!TextUtils.isEmpty(errorCode)) {
            jsonObject.addProperty("attrs", errorCode);
        }
        if (!TextUtils.isEmpty(currentState)) {
            jsonObject.addProperty("error", currentState);
        }
        if (!TextUtils.isEmpty(sourceState)) {
            jsonObject.addProperty("extra", sourceState);
        }
        if (!TextUtils.isEmpty(log)) {
            jsonObject.addProperty("log", log);
        }
        // Span ids come from the fields set through the inherited setters, not from the JSON keys.
        if (!TextUtils.isEmpty(getSpanId())) {
            jsonObject.addProperty("spanId", getSpanId());
        }
        if (!TextUtils.isEmpty(getParentSpanId())) {
            jsonObject.addProperty("parentSpanId", getParentSpanId());
        }

        appendField(stringBuilder, jsonObject.toString());

        return stringBuilder.toString();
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
