/*
 * Sells products through a web cashier. Initialization fetches a server product list for one
 * currency and caches it by product ID. Launching the cashier creates an order for a cached
 * product and opens the returned cashier link in a browser view. A single shared instance holds
 * the cache, the initialized flag and the public currency field; callers must set currency before
 * initializing, because both the product request and the order use it. initializeWebPay must
 * succeed before launchCashier, since createOrder rejects calls while initialized is false or the
 * product is not cached.
 */
package com.caltanix.sdk.payment.webpaycashier;

import encoded.strings.StringTable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGResultCallbackV2;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.BiKpiPaymentEvent;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.CGWebPayErrorCode;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.ResponseCallback;
import com.caltanix.sdk.payment.VerifyInfoImpl;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;
import com.caltanix.sdk.payment.webpaycashier.model.CGWebPayBuyParams;
import com.caltanix.sdk.payment.webpaycashier.model.request.CreateOrderRequest;
import com.caltanix.sdk.payment.webpaycashier.model.request.GetProductListRequest;
import com.caltanix.sdk.payment.webpaycashier.model.response.CGProduct;
import com.caltanix.sdk.payment.webpaycashier.model.response.CreateOrderResponse;
import com.caltanix.sdk.payment.webpaycashier.model.response.GetProductListResponse;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;

import device.PrivacyDeviceInfo;
import logging.SdkLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGWebPayCashier {
    /**
     * Returns the one shared instance, built by the holder class the first time this is called.
     */
    public static CGWebPayCashier getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Set to true only after a successful product fetch has stored its map. Nothing in this class
     * resets it, so a later failed init leaves the earlier cache usable.
     */
    public volatile boolean initialized = false;
    /**
     * Holds the products from the latest successful init, keyed by productId, and is null until
     * then. createOrder reads the order price from it and createBiData reads the product type.
     */
    private ConcurrentHashMap<String, CGProduct> productsById;
    /**
     * While this is null or empty, init fails with IAP_NOT_INITIALIZED. It also picks which list
     * to take from the server's per-currency product map.
     */
    public String currency = null;

    private CGWebPayCashier() {
    }

    /**
     * With a null callback the call is only logged and nothing is requested. Otherwise it logs the
     * IDs and currency as a request, then forwards to innerInitializeWebPay through a wrapper that
     * logs the outcome before passing it on unchanged.
     */
    public void initializeWebPay(List<String> productIds, final InitializeWebPayCallback callback) {
        if (callback == null) {
            SdkLogger.logConsole("initializeWebPay", "CGWebPayCashier", "initializeWebPay", null, "callback is null", CGLog.EventType.console, null, null);
        } else {
            JsonObject params = new JsonObject();
            JsonArray idsArray = new JsonArray();
            // A null list is logged as an empty JSON array, but the list itself goes to
            // innerInitializeWebPay unchanged.
            if (productIds != null) {
                for (String id : productIds) {
                    idsArray.add(id);
                }
            }
            params.add("productIds", idsArray);
            params.addProperty("currency", currency);
            SdkLogger.logRequest("webpay_init", "CGWebPayCashier", "initializeWebPay", params, null);
            innerInitializeWebPay(productIds, new InitializeWebPayCallback() {
                @Override
                public void onInitializeWebPayError(CGSDKError error) {
                    SdkLogger.logFailure("webpay_init", "CGWebPayCashier", "initializeWebPay", null, null, error);
                    callback.onInitializeWebPayError(error);
                }

                @Override
                public void onInitializeWebPaySuccess(List<CGProduct> productList) {
                    SdkLogger.logResponse("webpay_init", "CGWebPayCashier", "initializeWebPay", productList, null);
                    callback.onInitializeWebPaySuccess(productList);
                }
            });
        }
    }

    /**
     * Checks run in a fixed order, each failing through the callback with its own code before any
     * request is sent: purchase support and currency first, then the product ID list, then the
     * payment app ID. The server answers with products grouped by currency, and only the current
     * currency's list is kept. For example, with currency "USD" only products.get("USD") is used.
     */
    private void innerInitializeWebPay(List<String> productIds, final InitializeWebPayCallback callback) {
        if (!CGGoogleiabHelper.getInstance().canMakePurchases() || TextUtils.isEmpty(currency)) {
            callback.onInitializeWebPayError(CGSDKError.createError(CGWebPayErrorCode.IAP_NOT_INITIALIZED));
        } else {
            // The emptiness check runs after filterProductIds, on the same list object.
            VerifyInfoImpl.filterProductIds(productIds);
            if (productIds == null || productIds.isEmpty()) {
                callback.onInitializeWebPayError(CGSDKError.createError(CGWebPayErrorCode.PRODUCT_IDS_EMPTY));
                return;
            }
            String storeAppId = CGGoogleiabHelper.getInstance().getPaymentAppId();
            if (TextUtils.isEmpty(storeAppId)) {
                callback.onInitializeWebPayError(CGSDKError.createError(CGWebPayErrorCode.FPCS_CONFIG_MISSING));
                return;
            }
            GetProductListRequest request = new GetProductListRequest();
            request.appid = storeAppId;
            // The IDs are sent as one JSON array string, e.g. ["gem_1","gem_2"].
            request.productIds = new Gson().toJson(productIds);
            request.gameId = ContextConstantUtils.getGameId();
            request.currency = currency;
            // The billing country is added only when the key has a value; otherwise country stays
            // unset.
            Object code = ContextConstantUtils.getNormalKV("country_code_billing");
            if (code != null) {
                request.country = String.valueOf(code);
            }
            request.post(new ResponseCallback<GetProductListResponse>() {
                @Override
                public void onError(NetworkError networkError) {
                    CGSDKError sdkError = CGWebPayCashier.this.toSdkError(networkError, CGWebPayErrorCode.INIT_REQUEST_FAILED);
                    callback.onInitializeWebPayError(sdkError);
                }

                @Override
                public void onSuccess(GetProductListResponse response) {
                    // Both a null response or product map and an empty list for the currency give
                    // SERVER_EMPTY_LIST.
                    if (response == null || response.products == null) {
                        callback.onInitializeWebPayError(CGSDKError.createError(CGWebPayErrorCode.SERVER_EMPTY_LIST));
                        return;
                    }
                    List<CGProduct> list = response.products.get(currency);
                    if (list == null || list.isEmpty()) {
                        callback.onInitializeWebPayError(CGSDKError.createError(CGWebPayErrorCode.SERVER_EMPTY_LIST));
                        return;
                    }
                    // Results go into a fresh map and list, so a half-finished loop never touches
                    // the cache in use.
                    ConcurrentHashMap<String, CGProduct> newProductsById = new ConcurrentHashMap<>();
                    List<CGProduct> result = new ArrayList<>();
                    for (CGProduct item : list) {
                        // Each product is copied with its price fields reshaped. formattedPrice
                        // joins label and price, so "$" and "0.99" give "$0.99". originalPrice
                        // keeps the server price string, which is later sent as the order amount.
                        // price becomes getPriceMicros as a string.
                        try {
                            CGProduct formattedProduct = new CGProduct();
                            formattedProduct.currencyLabel = item.currencyLabel;
                            formattedProduct.productId = item.productId;
                            formattedProduct.title = item.title;
                            formattedProduct.priceCurrencyCode = item.priceCurrencyCode;
                            formattedProduct.type = item.type;
                            formattedProduct.formattedPrice = item.currencyLabel + item.price;
                            formattedProduct.originalPrice = item.price;
                            formattedProduct.price = String.valueOf(item.getPriceMicros());
                            formattedProduct.description = item.description;
                            result.add(formattedProduct);
                            newProductsById.put(formattedProduct.productId, formattedProduct);
                        } catch (Exception e) {
                            SdkLogger.logException("innerInitializeWebPay", "CGWebPayCashier", "innerInitializeWebPay", null, "innerInitializeWebPay copy Exception:" + Log.getStackTraceString(e), null);
                        }
                    }
                    // The map is replaced, not merged, so products from an earlier init that are
                    // missing now can no longer be ordered. It is assigned before the volatile
                    // initialized write, so a thread that reads initialized as true also sees this
                    // map.
                    productsById = newProductsById;
                    initialized = true;
                    callback.onInitializeWebPaySuccess(result);
                }
            });
        }
    }

    /**
     * With a null callback the call is only logged. Otherwise it opens a trace span, and each
     * createOrder outcome closes it before calling back. onCashierLaunched fires once the order
     * returns a cashier link, before the browser view is started. A later failure to open the link
     * reaches the caller only as a log entry.
     */
    public void launchCashier(final CGWebPayBuyParams webPayBuyParams, final CashierLaunchCallback callback) {
        if (callback == null) {
            SdkLogger.logConsole("launchCashier", "CGWebPayCashier", "launchCashier", null, "callback is null", CGLog.EventType.console, null, null);
        } else {
            SdkLogger.startTrace();
            SdkLogger.logRequest("webpay_launch_cashier", "CGWebPayCashier", "launchCashier", webPayBuyParams, null);
            createOrder(webPayBuyParams, new CGResultCallbackV2<CreateOrderResponse>() {
                @Override
                public void onSuccess(CreateOrderResponse createOrderResponse) {
                    JsonObject traceAttr = new JsonObject();
                    traceAttr.addProperty("productId", webPayBuyParams.getProductId());
                    traceAttr.addProperty("throughCargo", webPayBuyParams.getThroughCargo());
                    SdkLogger.logResponse("webpay_launch_cashier", "CGWebPayCashier", "launchCashier", traceAttr, null);
                    SdkLogger.endTrace();
                    callback.onCashierLaunched(webPayBuyParams.getProductId(), webPayBuyParams.getThroughCargo());
                }

                @Override
                public void onFailed(CGSDKError error) {
                    SdkLogger.logFailure("webpay_launch_cashier", "CGWebPayCashier", "launchCashier", null, null, error);
                    SdkLogger.endTrace();
                    callback.onCashierLaunchFailed(error);
                }
            });
        }
    }

    /**
     * Fails without a request in three cases: the params are null or any of product ID, name, game
     * name or icon is empty; init has not succeeded; or the product ID is not cached. Each case
     * reports through callbackV2 before this method returns.
     */
    private void createOrder(CGWebPayBuyParams webPayBuyParams, final CGResultCallbackV2<CreateOrderResponse> callbackV2) {
        if (webPayBuyParams == null || TextUtils.isEmpty(webPayBuyParams.getProductId()) || TextUtils.isEmpty(webPayBuyParams.getProductName()) || TextUtils.isEmpty(webPayBuyParams.getGameName()) || TextUtils.isEmpty(webPayBuyParams.getProductIcon())) {
            callbackV2.onFailed(CGSDKError.createError(CGWebPayErrorCode.MISSING_REQUIRED_PARAMS));
            return;
        }
        if (!this.initialized) {
            callbackV2.onFailed(CGSDKError.createError(CGWebPayErrorCode.NOT_INITIALIZED));
            return;
        }
        String productId = webPayBuyParams.getProductId();
        CGProduct product = this.productsById != null ? this.productsById.get(productId) : null;
        if (product == null) {
            callbackV2.onFailed(CGSDKError.createError(CGWebPayErrorCode.PRODUCT_NOT_FOUND));
            return;
        }
        String storeAppId = CGGoogleiabHelper.getInstance().getPaymentAppId();
        String userId = ContextConstantUtils.getUserId();
        // The amount is the server's original price string, not the micros value stored in price.
        String amount = product.originalPrice;
        // Only these five arguments pass through convertNullToEmpty; fields set below may stay
        // null.
        CreateOrderRequest request = new CreateOrderRequest(StringUtils.convertNullToEmpty(storeAppId), StringUtils.convertNullToEmpty(userId), StringUtils.convertNullToEmpty(productId), StringUtils.convertNullToEmpty(this.currency), StringUtils.convertNullToEmpty(amount));
        request.gameId = ContextConstantUtils.getGameId();
        request.appservid = webPayBuyParams.getServerId();
        request.throughCargo = webPayBuyParams.getThroughCargo();
        request.project = StringTable.decode(706);
        request.productName = webPayBuyParams.getProductName();
        request.productIcon = webPayBuyParams.getProductIcon();
        request.gameName = webPayBuyParams.getGameName();
        request.deviceLanguage = LanguageResourceUtils.getDeviceLanguageTag();
        request.gameLanguage = LanguageResourceUtils.getGameLanguageTag();
        request.fakeId = webPayBuyParams.getFakeId();
        request.realRoleId = webPayBuyParams.getRealRoleId();
        request.extraInfo = webPayBuyParams.getExtraInfo();
        Object code = ContextConstantUtils.getNormalKV("country_code_billing");
        if (code != null) {
            request.countryCode = String.valueOf(code);
        }
        request.deviceId = PrivacyDeviceInfo.getInstance().getAndroidID();
        request.rumParentSpanId = SdkLogger.getParentSpanId();
        request.rumSpanId = SdkLogger.getSpanId();
        // The analytics app ID comes from the marketing, then thinkinggame, then ta_app_id path in
        // core_fpcs_config. Any missing level leaves tgaAppid unset, and a missing key yields null
        // through the fallback.
        JSONObject fpcsConfig = (JSONObject) ContextConstantUtils.getNormalKV("core_fpcs_config");
        if (fpcsConfig != null) {
            JSONObject marketingConfig = fpcsConfig.optJSONObject("marketing");
            if (marketingConfig != null) {
                JSONObject taConfig = marketingConfig.optJSONObject("thinkinggame");
                if (taConfig != null) {
                    request.tgaAppid = taConfig.optString("ta_app_id", null);
                }
            }
        }
        // This must run after productName is set, since createBiData reads it from the request.
        request.biData = createBiData(productId, request).toString();
        SdkLogger.logRequest("webpay_request_cashier_url", "CGWebPayCashier", "innerLaunchCashier", request, null);
        request.post(new ResponseCallback<CreateOrderResponse>() {
            @Override
            public void onError(NetworkError networkError) {
                CGSDKError error = CGWebPayCashier.this.toSdkError(networkError, CGWebPayErrorCode.CASHIER_REQUEST_FAILED);
                SdkLogger.logFailure("webpay_request_cashier_url", "CGWebPayCashier", "innerLaunchCashier", null, null, error);
                callbackV2.onFailed(error);
            }

            @Override
            public void onSuccess(final CreateOrderResponse lastResponse) {
                // A success response without a cashier link is treated as CASHIER_REQUEST_FAILED.
                if (lastResponse == null || TextUtils.isEmpty(lastResponse.cashierLink)) {
                    CGSDKError error = CGSDKError.createError(CGWebPayErrorCode.CASHIER_REQUEST_FAILED);
                    SdkLogger.logFailure("webpay_request_cashier_url", "CGWebPayCashier", "innerLaunchCashier", null, null, error);
                    callbackV2.onFailed(error);
                    return;
                }
                SdkLogger.logResponse("webpay_request_cashier_url", "CGWebPayCashier", "innerLaunchCashier", lastResponse, null);
                JsonObject traceAttr = new JsonObject();
                traceAttr.addProperty("url", lastResponse.cashierLink);
                SdkLogger.logRequest("webpay_openurl", "CGWebPayCashier", "innerLaunchCashier", traceAttr, null);
                // The caller hears of success before the browser view is posted to the UI thread.
                callbackV2.onSuccess(lastResponse);
                CGMainThreadUtils.runOnUiThread(new Runnable() {
                    // SafeDK wrapper: logs the call and skips a null intent
                    public static void startActivitySafely(Activity activity, Intent intent) {
                        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
                        if (intent == null) {
                            return;
                        }
                        activity.startActivity(intent);
                    }

                    @Override
                    public void run() {
                        try {
                            // The link opens through an ACTION_VIEW intent from the current
                            // activity. Any exception here, e.g. from a null current activity, is
                            // only logged, because callbackV2 has already reported success.
                            Intent cashierIntent = new Intent("android.intent.action.VIEW", Uri.parse(lastResponse.cashierLink));
                            startActivitySafely(ContextConstantUtils.getCurrentActivity(), cashierIntent);
                        } catch (Exception e) {
                            SdkLogger.logException("webpay_openurl", "CGWebPayCashier", "innerLaunchCashier", traceAttr, "launchCashier startActivity Exception:" + Log.getStackTraceString(e), null);
                        }
                    }
                });
            }
        });
    }

    /**
     * The network error builds the SDK error with the given fallback code. When it is null, a
     * plain error with that code is made and its context notes the missing NetworkError.
     */
    private CGSDKError toSdkError(NetworkError networkError, CGWebPayErrorCode cgWebPayErrCode) {
        if (networkError != null) {
            return networkError.toCGSDKError(cgWebPayErrCode);
        }
        CGSDKError error = CGSDKError.createError(cgWebPayErrCode);
        error.setUniContext("NetworkError is null");
        return error;
    }

    /**
     * Builds the analytics payload sent as biData. Product ID, name and type go into a payment
     * event; the webpay source and device language are added to its properties, which are then
     * stored under "properties" in its attributes. A missing ID or name becomes an empty string,
     * and an unknown product or null type becomes "inapp". Any Exception or Error is logged and
     * yields an empty object, so biData is then "{}".
     */
    public JsonObject createBiData(String productId, CreateOrderRequest createOrderRequest) {
        try {
            JsonObject cspProperties = new JsonObject();
            String str = "";
            cspProperties.addProperty("iap_product_id", productId != null ? productId : str);
            if (!(createOrderRequest == null || createOrderRequest.productName == null)) {
                str = createOrderRequest.productName;
            }
            cspProperties.addProperty("iap_product_name", str);
            CGProduct product = this.productsById != null ? this.productsById.get(productId) : null;
            cspProperties.addProperty("iap_product_type", (product == null || product.type == null) ? "inapp" : product.type);
            BiBaseEvent baseEvent = new BiKpiPaymentEvent(cspProperties);
            JsonObject biBaseEvent = baseEvent.getAttributes();
            JsonObject properties = baseEvent.getProperties();
            properties.addProperty("data_from", "webpay");
            properties.addProperty("lang", LanguageResourceUtils.getDeviceLanguageTag());
            biBaseEvent.add("properties", properties);
            LogUtil.terminal(LogUtil.LogType.d, null, "CGWebPayCashier", "createBaseDateToBiPayment attr:" + biBaseEvent.toString());
            return biBaseEvent;
        } catch (Exception|Error e) {
            SdkLogger.logException("webpay_launch_cashier", "CGWebPayCashier", "createBaseDateToBiPayment", null, "createBaseDateToBiPayment exception:" + Log.getStackTraceString(e), null);
            return new JsonObject();
        }
    }

    /**
     * Parses a JSON array string into IDs, returning null for an empty array or any parse failure.
     * Null elements stay null and other values become strings, e.g. ["a",null,5] gives "a", null,
     * "5".
     */
    public List<String> parseProductIds(String productIds) {
        try {
            JSONArray jsonArray = new JSONArray(productIds);
            if (jsonArray.length() <= 0) {
                return null;
            }
            List<String> ids = new ArrayList<>(jsonArray.length());
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                ids.add(jsonArray.isNull(i) ? null : jsonArray.optString(i, null));
            }
            return ids;
        } catch (Exception e) {
            SdkLogger.logException("webpay_openurl", "CGWebPayCashier", "initializeWebPay", null, "initializeWebPay Exception:" + Log.getStackTraceString(e), null);
            return null;
        }
    }

    /**
     * The instance is created when this holder class is first initialized, which the JVM does once
     * and thread-safely on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final CGWebPayCashier instance = new CGWebPayCashier();
    }

    /**
     * On success the caller receives the reshaped copies, not the server's product objects.
     */
    public interface InitializeWebPayCallback {
        void onInitializeWebPayError(CGSDKError error);

        void onInitializeWebPaySuccess(List<CGProduct> list);
    }

    /**
     * onCashierLaunched receives the product ID and throughCargo from the buy params used for the
     * order.
     */
    public interface CashierLaunchCallback {
        void onCashierLaunchFailed(CGSDKError error);

        void onCashierLaunched(String productId, String throughCargo);
    }
}
