/*
 * Holds the fields of one media-channel purchase order and moves them between three forms: a JSON
 * string parsed by jsonStrToObject, a map from toHashMap and a JSON string from toJsonString.
 * Parsing fills only the product, amount, server, cargo, currency and exchange-rate fields, while
 * order id, transaction id and extended parameters come only through their setters. checkAvailable
 * validates product name, product id and amount and reports which of them fail. Neither output
 * form carries currencyName or exchangeRate.
 */
package com.caltanix.sdk.mediachannel.bean;

import strings.table.StringTable;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;

import org.json.JSONObject;

public class CGMediaChPayOrderParams {

    private String mProductId;
    private String mProductName;
    private String mAmount;
    private String mThroughCargo;
    private String mPayServerId;
    private String mProductDesc;
    private String mOrderId;
    private String mTransactionId;
    /**
     * Filled from "currency_name", and a missing key yields an empty string because optString
     * defaults to "".
     */
    public String currencyName;
    /**
     * A missing or non-numeric "exchange_rate" leaves this at 0, the optInt default.
     */
    public int exchangeRate;
    /**
     * Set only through setExtendedParameters; it is written under "extendedParameters" in the map
     * and "extended_parameters" in the JSON string.
     */
    private String extendedParameters;
    protected static final String LOG_TAG = "CGMediaChPayOrderParams";

    /**
     * Absent keys become empty strings rather than null, so the later isEmpty checks treat missing
     * and blank values alike. Any exception thrown while parsing is caught and yields null, so
     * callers must check the result.
     */
    public static CGMediaChPayOrderParams jsonStrToObject(String paramsString) {

        try {
            JSONObject json = new JSONObject(paramsString);
            CGMediaChPayOrderParams orderParams = new CGMediaChPayOrderParams();

            orderParams.setAmount(json.optString("amount"));
            orderParams.setProductId(json.optString("product_id"));
            orderParams.setPayServerId(json.optString("server_id"));
            orderParams.setProductName(json.optString("product_name"));
            orderParams.setProductDesc(json.optString("product_desc"));
            orderParams.setThroughCargo(json.optString("through_cargo"));
            orderParams.setCurrencyName(json.optString("currency_name"));
            orderParams.setExchangeRate(json.optInt("exchange_rate"));

            return orderParams;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns an empty string when product name, product id and amount all pass. Otherwise it
     * returns the names of the failing fields, each followed by a comma, with "are lost!"
     * appended, and logs the failure at error level. For example, no name and amount "0" gives
     * "productName,amount,are lost!".
     */
    public String checkAvailable() {

        boolean storeIsAvailable = true;

        StringBuilder paramLost = new StringBuilder();

        if (TextUtils.isEmpty(mProductName)) {
            storeIsAvailable = false;
            paramLost.append("productName");
            paramLost.append(",");
        }

        if (TextUtils.isEmpty(mProductId)) {
            storeIsAvailable = false;
            paramLost.append("ProductId");
            paramLost.append(",");
        }

        // The amount must be a whole number above zero, so "0", "-5", "9.99" and values beyond int
        // range all fail.
        if (TextUtils.isEmpty(mAmount)
                || !isPositiveInteger(mAmount)) {
            storeIsAvailable = false;
            paramLost.append("amount");
            paramLost.append(",");
        }

        if (!storeIsAvailable) {

            paramLost.append("are lost!");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                    .methodName("isAvailable").logLevel(CGLog.LogLevel.e)
                    .logs(String.format("Missing required parameters%s", paramLost)).build());
        }

        // An empty builder here means every check passed, since text is appended only on failure.
        return paramLost.toString();
    }

    /**
     * Integer.valueOf throws NumberFormatException for decimals, non-digits and overflow, and each
     * of these is mapped to false rather than propagated.
     */
    private static boolean isPositiveInteger(String value) {
        try {
            return Integer.valueOf(value) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String getAmount() {
        return mAmount;
    }

    public String getAppServerId() {
        return mPayServerId;
    }

    public String getProductDesc() {
        return mProductDesc;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getThroughCargo() {
        return mThroughCargo;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setAmount(String amount) {
        this.mAmount = amount;
    }

    public void setPayServerId(String appServerId) {
        this.mPayServerId = appServerId;
    }

    public void setProductDesc(String productDesc) {
        this.mProductDesc = productDesc;
    }

    public void setProductId(String productId) {
        this.mProductId = productId;
    }

    public void setProductName(String productName) {
        this.mProductName = productName;
    }

    public void setThroughCargo(String throughCargo) {
        this.mThroughCargo = throughCargo;
    }

    public void setOrderId(String orderId) {
        this.mOrderId = orderId;
    }

    public void setTransactionId(String transactionId) {
        this.mTransactionId = transactionId;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public void setExchangeRate(int exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public int getExchangeRate() {
        return exchangeRate;
    }

    /**
     * Only non-empty fields become entries, so an absent value is a missing key, not a blank one.
     * Keys here are camelCase except "through_cargo", unlike the snake_case keys of toJsonString.
     */
    public HashMap<String, String> toHashMap() {

        HashMap<String, String> orderMap = new HashMap<>();

        if (!TextUtils.isEmpty(mOrderId)) {
            orderMap.put("orderId", mOrderId);
        }

        if (!TextUtils.isEmpty(mThroughCargo)) {
            orderMap.put("through_cargo", mThroughCargo);
        }

        if (!TextUtils.isEmpty(mProductId)) {
            orderMap.put("productId", mProductId);
        }

        if (!TextUtils.isEmpty(mProductName)) {
            orderMap.put("productName", mProductName);
        }

        if (!TextUtils.isEmpty(mProductDesc)) {
            orderMap.put("productDesc", mProductDesc);
        }

        if (!TextUtils.isEmpty(mAmount)) {
            orderMap.put("amount", mAmount);
        }

        if (!TextUtils.isEmpty(mPayServerId)) {
            orderMap.put("payServerId", mPayServerId);
        }

        if (!TextUtils.isEmpty(mTransactionId)) {
            orderMap.put("transactionId", mTransactionId);
        }
        if (!TextUtils.isEmpty(extendedParameters)) {
            orderMap.put("extendedParameters", extendedParameters);
        }

        return orderMap;
    }

    /**
     * Product name, server id, product id, transaction id, description and extended parameters
     * fall back to the placeholder when empty, whereas cargo, order id and amount are written as
     * they are.
     */
    public String toJsonString() {

        JSONObject data = new JSONObject();
        // value written for fields that are empty
        String defaultValue = StringTable.getString(803);
        try {
            // With org.json, putting a null value removes the key, so a null cargo, order id or
            // amount is simply left out.
            data.put("through_cargo", this.mThroughCargo);
            data.put("pre_order_id", this.mOrderId);
            data.put("product_name",
                    TextUtils.isEmpty(this.mProductName) ? defaultValue : this.mProductName);
            data.put("amount", this.mAmount);
            data.put("server_id",
                    TextUtils.isEmpty(this.mPayServerId) ? defaultValue : this.mPayServerId);
            data.put("product_id",
                    TextUtils.isEmpty(this.mProductId) ? defaultValue : this.mProductId);
            data.put("transaction_id",
                    TextUtils.isEmpty(this.mTransactionId) ? defaultValue : this.mTransactionId);
            data.put("product_desc",
                    TextUtils.isEmpty(this.mProductDesc) ? defaultValue : this.mProductDesc);
            data.put("extended_parameters",
                    !TextUtils.isEmpty(this.extendedParameters) ? this.extendedParameters : defaultValue
            );
        } catch (Exception e) {
            // A failed put skips the remaining puts, but the keys written before it are still
            // returned.
            e.printStackTrace();
        }
        return data.toString();
    }

    public void setExtendedParameters(String mExtendedParameters) {
        this.extendedParameters = mExtendedParameters;
    }

    public String getExtendedParameters() {

        return extendedParameters;
    }
}
