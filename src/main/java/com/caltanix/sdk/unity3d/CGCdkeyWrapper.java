/*
 * Lets Unity redeem CD keys through the CGCdkeyHelper singleton and receive the outcome as JSON
 * messages. Both exchange overloads pass the same static CdkeyCallback, which turns a success or
 * an error into a message and hands it to UnitSendMessage. UnitSendMessage posts onto the main
 * thread and delivers to the callback stored by setDelegate, logging an error if none is set.
 * Delivery reads the stored callback at run time, so setDelegate should be called before any
 * exchange.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.cdkey.CGCdkeyHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

class CGCdkeyWrapper {

    private static String LOG_TAG = "CGCdkeyWrapper";

    private static CGSDKUnityCallBack internlUnityCallback;

    /**
     * The stored callback is read when the runnable executes on the main thread, not when the
     * message is built.
     */
    public static void UnitSendMessage(final String result) {
        CGWrapperUtils.runInMain(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("unity UnitSendMessage:%s ,currentThread:%s",
                                result, Thread.currentThread().getName()));
                if (internlUnityCallback != null) {
                    internlUnityCallback.onCommonResult(result);
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                            String.format("[CGError] callback is null,unity UnitSendMessage:%s ,currentThread:%s",
                                    result, Thread.currentThread().getName()));
                }
            }
        });
    }

    /**
     * Returns the helper's answer synchronously, with no callback involved.
     */
    @ApiAnnotation(clazz = "CGCdkeyWrapper")
    public static boolean cdKeyCanMakePurchases() {
        return CGCdkeyHelper.getInstance().canMakePurchases();
    }

    /**
     * This form also passes productInfo to the helper. Otherwise it matches the five-argument
     * form, and the result arrives on the shared delegate.
     */
    @ApiAnnotation(clazz = "CGCdkeyWrapper")
    public static void exchange(String cdkey, String productId, String orderId,
                         String cargo, String productInfo, boolean isClientExchange) {
        CGCdkeyHelper.getInstance().exchange(cdkey, productId, orderId, cargo,
                productInfo, isClientExchange, delegate);
    }

    @ApiAnnotation(clazz = "CGCdkeyWrapper")
    public static void exchange(String cdkey, String productId, String orderId,
                         String cargo, boolean isClientExchange) {
        CGCdkeyHelper.getInstance().exchange(cdkey, productId, orderId, cargo,
                isClientExchange, delegate);
    }

    /**
     * One callback serves every exchange, so concurrent redemptions can only be told apart by the
     * cd_key and cargo in a success message. Error messages carry only the error JSON.
     */
    private static CGCdkeyHelper.CdkeyCallback delegate = new CGCdkeyHelper.CdkeyCallback() {

        @Override
        public void onCdkeyError(CGError error) {
            JsonObject result = new JsonObject();
            result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnExchangeError");
            // The error is embedded as a string holding its own JSON, so Unity has to parse it a
            // second time.
            result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
            UnitSendMessage(result.toString());
        }

        @Override
        public void onCdkeySuccess(String cdKey, String cargo) {
            JsonObject result = new JsonObject();
            result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnExchangeSuccess");
            result.addProperty("cd_key", cdKey);
            // The cargo reported by the helper is returned under the THROUGH_CARGO key, next to
            // the redeemed key.
            result.addProperty(CGWrapperUtils.THROUGH_CARGO, cargo);
            UnitSendMessage(result.toString());
        }
    };

    public static void setDelegate(final CGSDKUnityCallBack unityCallBack) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s",
                        unityCallBack != null ? "non-null" : "null"));
        // Only the callback is stored here. Nothing is registered, because the delegate is passed
        // with each exchange call.
        internlUnityCallback = unityCallBack;

    }

}
