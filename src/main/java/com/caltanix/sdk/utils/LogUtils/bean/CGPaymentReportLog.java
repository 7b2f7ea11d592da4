/*
 * Builds payment report logs whose data lives only in the JsonObject. The builder's constructors
 * create the object, set the module key and call baseParams to add device, app and user details,
 * and each setter then writes one payment key. The key names are private constants at the bottom
 * of the outer class, which the nested builder can reach. The inherited fields such as module,
 * serviceName and errorCode are never set here, so their getters return null or zero for these
 * logs. getParamsJson sends the whole object, and the other getters read single keys back.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import text.strings.StringTable;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import device.PrivacyDeviceInfo;

public class CGPaymentReportLog extends CGBaseLogBean {


    public static class Builder {
        /**
         * Created with the builder, before the constructor body assigns the JSON and calls
         * baseParams.
         */
        private CGPaymentReportLog currentLog = new CGPaymentReportLog();

        public Builder() {
            currentLog.mJsonObject = new JsonObject();
            // The no-argument form fixes the module key to payment and sets no call_stack_symbols,
            // so getTag returns an empty string unless className is called.
            currentLog.mJsonObject.addProperty("module", "payment");
            baseParams();
        }

        public Builder(String className, String moduleStr) {
            currentLog.mJsonObject = new JsonObject();
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            // module() or a later className call can still replace these values, since addProperty
            // overwrites existing keys.
            currentLog.mJsonObject.addProperty("module", moduleStr);
            baseParams();
        }

        /**
         * Both constructors call this right after assigning mJsonObject, which it needs. The
         * values are read at that moment from ContextConstantUtils, DeviceUtils, SystemUtil and
         * PrivacyDeviceInfo, so they reflect the state when the builder is made.
         */
        private void baseParams() {
            Context context = ContextConstantUtils.getActiveContext();
            String cgid = ContextConstantUtils.getUserId();

            currentLog.mJsonObject.addProperty(SDKVER, ContextConstantUtils.getSdkVersion());
            // The game version is looked up from the active context fetched just above.
            currentLog.mJsonObject.addProperty(GAMEVER, DeviceUtils.getGameVersionCode(context));
            currentLog.mJsonObject.addProperty(OS, DeviceUtils.getOsName());
            currentLog.mJsonObject.addProperty(ANDROID_ID, PrivacyDeviceInfo.getInstance().getAndroidID());
            currentLog.mJsonObject.addProperty(USER, cgid);
            currentLog.mJsonObject.addProperty(OSVER, PrivacyDeviceInfo.getInstance().getOsVersion());
            currentLog.mJsonObject.addProperty(DEVICE, PrivacyDeviceInfo.getInstance().getDeviceName());
            currentLog.mJsonObject.addProperty(TIMEZONE, DeviceUtils.getCurrentTimeZone());
            currentLog.mJsonObject.addProperty(CARRIER, PrivacyDeviceInfo.getInstance().getCarrier());
            // created holds SystemUtil.getAppLiveTime as read at construction.
            currentLog.mJsonObject.addProperty(CREATED, SystemUtil.getAppLiveTime());
        }

        public CGPaymentReportLog build() {
            return currentLog;
        }

        public CGPaymentReportLog.Builder logType(CGLog.LogType type) {
            // Unlike the other beans, a null type is not mapped to an empty string. name() is
            // called on it directly, so type must be non-null.
            currentLog.mJsonObject.addProperty("log_type", type.name());
            return this;
        }

        public CGPaymentReportLog.Builder className(String className) {
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            return this;
        }

        public CGPaymentReportLog.Builder module(String moduleStr) {
            currentLog.mJsonObject.addProperty("module", moduleStr);
            // Only the JSON key changes; getModule on the bean still returns null.
            return this;
        }

        public CGPaymentReportLog.Builder providerId(String providerOrderId) {
            currentLog.mJsonObject.addProperty(PROVIDER_ORDER_ID, providerOrderId);
            return this;
        }

        public CGPaymentReportLog.Builder methodName(String methodName) {
            // Only the service_name key is written; getServiceName on the bean stays null.
            currentLog.mJsonObject.addProperty("service_name", methodName);
            return this;
        }

        public CGPaymentReportLog.Builder path(String path) {
            currentLog.mJsonObject.addProperty(PATH, path);
            return this;
        }

        public CGPaymentReportLog.Builder gateWay(String gateWay) {
            currentLog.mJsonObject.addProperty(GATEWAY, gateWay);
            return this;
        }

        public CGPaymentReportLog.Builder eTag(String eTag) {
            currentLog.mJsonObject.addProperty("config_etag", eTag);
            return this;
        }

        public CGPaymentReportLog.Builder logLevel(CGLog.LogLevel level) {
            currentLog.mJsonObject.addProperty("log_level", level.name());
            return this;
        }

        public CGPaymentReportLog.Builder state(int state) {
            // state is written as a number, unlike currentState, which stores text under
            // current_state.
            currentLog.mJsonObject.addProperty("state", state);
            return this;
        }

        public CGPaymentReportLog.Builder eventParams(String param) {
            currentLog.mJsonObject.addProperty("target_user_id", param);
            return this;
        }

        public CGPaymentReportLog.Builder errorCode(int code) {
            // Kept in the JSON only, so getErrorCode on the bean stays 0.
            currentLog.mJsonObject.addProperty("error_code", code);
            return this;
        }

        public CGPaymentReportLog.Builder errorMsg(String errorMsg) {
            // error_msg is a separate key from current_state, and both can be set on the same log.
            currentLog.mJsonObject.addProperty("error_msg", errorMsg);
            return this;
        }

        public CGPaymentReportLog.Builder currentState(String str) {
            currentLog.mJsonObject.addProperty("current_state", str);
            return this;
        }

        public CGPaymentReportLog.Builder clickId(String clickId) {
            currentLog.mJsonObject.addProperty(CLICKID, clickId);
            return this;
        }

        public CGPaymentReportLog.Builder clickType(String clickType) {
            currentLog.mJsonObject.addProperty(CLICKTYPE, clickType);
            return this;
        }

        public CGPaymentReportLog.Builder response(String response) {
            currentLog.mJsonObject.addProperty(APPLE_RESPONSE, response);
            return this;
        }

        public CGPaymentReportLog.Builder logs(String logs) {
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }

        public CGPaymentReportLog.Builder paymentAppId(String appId) {
            currentLog.mJsonObject.addProperty(APPID, appId);
            return this;
        }

        public CGPaymentReportLog.Builder currencyCode(String currencyCode) {
            currentLog.mJsonObject.addProperty(CURRENCY_CODE, currencyCode);
            return this;
        }

        public CGPaymentReportLog.Builder amount(String amount) {
            // The amount is kept as text exactly as passed, with no numeric parsing.
            currentLog.mJsonObject.addProperty(AMOUNT, amount);
            return this;
        }

        public CGPaymentReportLog.Builder transactionId(String orderId) {
            // The order id argument is stored under transaction_id.
            currentLog.mJsonObject.addProperty(TRANSACTION_ID, orderId);
            return this;
        }

        public CGPaymentReportLog.Builder throughCargo(String throughCargo) {
            currentLog.mJsonObject.addProperty(THROUGH_CARGO, throughCargo);
            return this;
        }

        public CGPaymentReportLog.Builder serverId(String serverId) {
            currentLog.mJsonObject.addProperty(SERVER_ID, serverId);
            return this;
        }

        public CGPaymentReportLog.Builder cgRequestId(String cgRequestId) {
            currentLog.mJsonObject.addProperty(CG_REQUEST_ID, cgRequestId);
            return this;
        }

        public CGPaymentReportLog.Builder productId(String productId) {
            currentLog.mJsonObject.addProperty(PRODUCT_ID, productId);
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
            // Returns null, not an empty string, when logType was never called, so callers of
            // getType must handle null for payment logs.
            return this.mJsonObject.get("log_type").getAsString();
        } else {
            return null;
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
    public String getLogLevel() {
        if (this.mJsonObject.has("log_level")) {
            return this.mJsonObject.get("log_level").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public String getLogs() {
        // Without a log key, this returns a fixed text from StringTable instead of an empty
        // string.
        if (this.mJsonObject.has("log")) {
            return this.mJsonObject.get("log").getAsString();
        } else {
            return StringTable.getString(1029);
        }
    }

    @Override
    public boolean isSend() {
        // Payment logs always report isSend as true, and the builder has no switch for it.
        return true;
    }

    /**
     * Private JSON key names used by the builder. baseParams fills the first ten, and the setters
     * use the rest. Changing a value here changes the key in every payload built afterwards.
     */
    private static final String SDKVER = "sdk_version";
    private static final String GAMEVER = "game_version";
    private static final String OS = "os";
    private static final String ANDROID_ID = "android_id";
    private static final String USER = "user";
    private static final String OSVER = "os_version";
    private static final String DEVICE = "device";
    private static final String TIMEZONE = "time_zone";
    private static final String CARRIER = "carrier";
    private static final String CREATED = "created";
    private static final String PROVIDER_ORDER_ID = "provider_order_id";
    /**
     * This key keeps its mixed case, gateWay, in the payload.
     */
    private static final String GATEWAY = "gateWay";
    private static final String PATH = "path";
    private static final String CLICKID = "click_id";
    private static final String CLICKTYPE = "click_type";
    private static final String APPLE_RESPONSE = "response";
    private static final String APPID = "appid";
    private static final String CURRENCY_CODE = "currency_code";
    private static final String AMOUNT = "amount";
    private static final String THROUGH_CARGO = "through_cargo";
    private static final String SERVER_ID = "server_id";
    private static final String CG_REQUEST_ID = "cg_request_id";
    private static final String PRODUCT_ID = "product_id";
    private static final String TRANSACTION_ID = "transaction_id";
}
