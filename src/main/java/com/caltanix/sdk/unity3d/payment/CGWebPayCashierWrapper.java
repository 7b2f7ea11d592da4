/*
 * Bridges the web-pay cashier between Unity and the CGWebPayCashier singleton. initializeWebPay
 * and launchCashier each take a string from Unity, convert it with the cashier's own parser and
 * pass a one-off callback. That callback's result goes to Unity as a JSON message naming the Unity
 * method. The callbacks read the static callBack when they fire, so setDelegate, which just stores
 * it, needs to come first for results to be delivered.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.payment.webpaycashier.CGWebPayCashier;
import com.caltanix.sdk.payment.webpaycashier.model.CGWebPayBuyParams;
import com.caltanix.sdk.payment.webpaycashier.model.response.CGProduct;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

import java.util.List;

import logging.SdkLogger;

public class CGWebPayCashierWrapper implements Proguard {

    private static String LOG_TAG = "CGWebPayCashierWrapper";
    /**
     * Read by each callback when it fires rather than captured when the request starts, so a later
     * setDelegate redirects results of requests already in progress.
     */
    private static CGSDKUnityCallBack callBack;

    public static void initializeWebPay(String productListStr){
        // The accepted format of the product string is whatever CGWebPayCashier.parseProductIds
        // handles; the resulting list is passed on unchanged.
        List<String> productIdList = CGWebPayCashier.getInstance().parseProductIds(productListStr);
        CGWebPayCashier.getInstance().initializeWebPay(productIdList, new CGWebPayCashier.InitializeWebPayCallback() {
            @Override
            public void onInitializeWebPayError(CGSDKError cgsdkError) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnInitializeWebPayError");
                // With a null error only the function name is sent, so Unity has to treat a
                // missing error field as a failure without detail.
                if (cgsdkError != null){
                    json.addProperty(CGWrapperUtils.ERROR,cgsdkError.toJsonString());
                }
                CGWrapperUtils.UnitSendMessage(callBack,json.toString());
            }

            @Override
            public void onInitializeWebPaySuccess(List<CGProduct> list) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnInitializeWebPaySuccess");
                // Products are serialized to a JSON array and stored as text, so Unity parses the
                // message field a second time.
                String str = CGProduct.toJsonArray(list).toString();
                json.addProperty(CGWrapperUtils.MESSAGE,str);
                CGWrapperUtils.UnitSendMessage(callBack,json.toString());
            }
        });
    }

    public static void launchCashier(String cgWebPayBuyParamsJsonStr){
        // The JSON string from Unity is turned into buy parameters by CGWebPayBuyParams.parse
        // before the cashier sees it.
        CGWebPayBuyParams cgWebPayBuyParams = CGWebPayBuyParams.parse(cgWebPayBuyParamsJsonStr);
        CGWebPayCashier.getInstance().launchCashier(cgWebPayBuyParams, new CGWebPayCashier.CashierLaunchCallback() {
            @Override
            public void onCashierLaunchFailed(CGSDKError cgsdkError) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnCashierLaunchFailed");
                // As in initializeWebPay, a null error leaves the error field out of the message.
                if (cgsdkError != null){
                    json.addProperty(CGWrapperUtils.ERROR,cgsdkError.toJsonString());
                }
                CGWrapperUtils.UnitSendMessage(callBack,json.toString());
            }

            @Override
            public void onCashierLaunched(String providerOrderId, String throughCargo) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnCashierLaunched");
                json.addProperty(CGWrapperUtils.PRODUCT_ID,providerOrderId);
                json.addProperty(CGWrapperUtils.THROUGH_CARGO,throughCargo);
                CGWrapperUtils.UnitSendMessage(callBack,json.toString());
            }
        });
    }

    /**
     * Just stores the callback; no listener is registered here because each request passes its
     * own.
     */
    public static void setDelegate(CGSDKUnityCallBack unityCallBack){
        // Logs through SdkLogger rather than LogUtil, reporting only whether the callback is null,
        // not the callback itself.
        SdkLogger.logConsole("setDelegate",LOG_TAG,
                "setDelegate",
                null,String.format("unity setDelegate unityCallBack:%s",
                        (unityCallBack != null ? "non-null" : "null")),
                CGLog.EventType.console,
                CGLog.LogLevel.d,null);
        callBack = unityCallBack;
    }


}
