/*
 * Collects ANR report fields into a JSON object through a nested builder and exposes them through
 * the accessors of CGBaseLogBean. The builder creates the bean and its JsonObject up front. Each
 * setter writes one key, and build() hands back that same instance, so further builder calls still
 * change a log that was already built. getParamsJson serializes the whole object, while the other
 * getters read single keys back and return an empty string when a key is absent.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

public class CGAnrReportLog extends CGBaseLogBean {
    public static String ACCOUNT_MODULE = "account";
    public static String ADJUST_MODULE = "adjust";
    public static String ADVERTISING_MODULE = "advertising";
    public static String BI_MODULE = "bi";
    public static String CAFFEINE_MODULE = "caffeine";
    public static String CORE_MODULE = "core";
    public static String DB_MODULE = "database";
    public static String FIREBASE_MODULE = "firebase";
    public static String MARKETING_MODULE = "marketing";
    public static String PAYMENT_MODULE = "payment";
    public static String SHARE_MODULE = "share";
    /**
     * No method in this class changes the flag, so isSend always reports true.
     */
    private boolean isInerSend = true;

    public static class Builder {
        private CGAnrReportLog currentLog = new CGAnrReportLog();

        public Builder() {
            currentLog.mJsonObject = new JsonObject();
        }

        public CGAnrReportLog build() {
            return currentLog;
        }

        public CGAnrReportLog.Builder logType(CGLog.LogType type) {
            // A null type is stored as an empty string, so getType later returns "" rather than
            // failing.
            currentLog.mJsonObject.addProperty("log_type", type != null ? type.name() : "");
            return this;
        }

        public CGAnrReportLog.Builder reason(String reason) {
            // Repeated calls replace the earlier value, since addProperty overwrites an existing
            // key.
            currentLog.mJsonObject.addProperty("reason", reason);
            return this;
        }

        public CGAnrReportLog.Builder occurTs(long occurTs) {
            currentLog.mJsonObject.addProperty("occur_ts", occurTs);
            return this;
        }

        public CGAnrReportLog.Builder logs(String logs) {
            currentLog.mJsonObject.addProperty("log", logs);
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
        if (this.mJsonObject.has("call_stack_symbols")) {
            return this.mJsonObject.get("call_stack_symbols").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public String getLogs() {
        // Gson stores a null string passed to logs() as JSON null, and getAsString on that throws,
        // so the null case is checked here and mapped to an empty string.
        if (this.mJsonObject.has("log") && !this.mJsonObject.get("log").isJsonNull()) {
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
