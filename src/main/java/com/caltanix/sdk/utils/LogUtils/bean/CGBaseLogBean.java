/*
 * Defines the shared shape of the report log beans: public metadata fields, module name constants,
 * and abstract accessors that each subclass answers from its own JsonObject. Subclass builders
 * fill mJsonObject and some of the fields. The span setters here keep a field and its JSON key in
 * step, so the serialized payload and code reading the getters see the same span ids.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

public abstract class CGBaseLogBean implements Proguard {
    public String eventName;
    public StatisticsAlarmsParams.EventType eventType;
    public CGLog.EventType logEventType;
    /**
     * Holds the payload. It is null until a subclass builder assigns it, which every builder in
     * these beans does in its constructor.
     */
    public JsonObject mJsonObject;
    public String module;
    public String serviceName;
    public String subModule;
    public String thirdSdkErrorCode;
    public int errorCode;
    public String spanId;
    public String parentSpanId;

    /**
     * These names are public and not final, so any caller can reassign them. CGAnrReportLog
     * declares fields with the same names and values, and those hide these when reached through
     * that subclass.
     */
    public static String CN_MODULE = "cn";
    public static String GLOBAL_MODULE = "global";
    public static String RUM_MODULE = "rum";
    /**
     * 渠道 module
     */
    public static String FACEBOOK_MODULE = "facebook";
    public static String GOOGLE_MODULE = "google";
    public static String QQ_MODULE = "qq";
    public static String WECHAT_MODULE = "wechat";
    public static String HUAWEI_MODULE = "huawei";
    public static String NAVER_MODULE= "naver";
    public static String TAPTAP_MODULE = "taptap";
    /**
     * 工具 module
     */
    public static String SOCIAL_MODULE = "social";
    public static String TOOLS_MODULE = "tools";
    //支付相关 module
    public static String GOOGLE_PAY_MODULE = "googlepay";
    public static String ALIPAY_MODULE = "alipay";
    public static String WECHAT_PAY_MODULE = "wechatpay";
    public static String GOOGLE_PGS_MODULE = "google_pgs";

    //分析平台 module
    public static String ADJUST_MODULE = "adjust";
    public static String CAFFEINE_MODULE = "caffeine";
    public static String ADVERTISING_MODULE = "advertising";
    public static String MARKETING_MODULE = "marketing";
    public static String FIREBASE_MODULE = "firebase";

    /**
     * 工具 module
     */
    public static String DALDAZO_MODULE = "Daldazo";
    public static String COMPLIANCESUITE_MODULE = "compliancesuite";
    public static String SHARE_MODULE = "share";

    /**
     * 功能 module
     */

    public static String DOMAIN_CONNECTIVITY_MODULE = "network";
    public static String DB_MODULE = "database";
    public static String ACCOUNT_MODULE = "account";
    public static String PAYMENT_MODULE = "payment";
    public static String CORE_MODULE = "core";
    public static String BI_MODULE = "bi";
    public static String TALVIZA_MODULE = "talviza";

    public int getErrorCode() {
        return errorCode;
    }

    public String getEventName() {
        return eventName;
    }

    public StatisticsAlarmsParams.EventType getEventType() {
        return eventType;
    }

    public CGLog.EventType getLogEventType() {
        return logEventType;
    }

    public String getModule() {
        return module;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getSubModule() {
        return subModule;
    }

    public String getThirdSdkErrorCode() {
        return thirdSdkErrorCode;
    }

    public abstract String getLogLevel();

    public abstract String getLogs();

    public abstract String getParamsJson();

    /**
     * Implementations read log_type from the JSON. CGPaymentReportLog returns null when it is
     * absent, where the others return an empty string.
     */
    public abstract String getType();

    public abstract String getTag();

    /**
     * Only CGNormalReportLog lets its builder turn this off; the other beans here always answer
     * true.
     */
    public abstract boolean isSend();

    public void setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
        // The JSON write is skipped while mJsonObject is null, so a span id set before a builder
        // assigns the object lives only in the field. CGEventReportLog.getLogs reads the field,
        // not the JSON.
        if (mJsonObject != null) {
            mJsonObject.addProperty("parent_span_id", parentSpanId);
        }
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
        // Same null guard as setParentSpanId; a null id is stored as JSON null.
        if (mJsonObject != null) {
            mJsonObject.addProperty("span_id", spanId);
        }
    }
}
