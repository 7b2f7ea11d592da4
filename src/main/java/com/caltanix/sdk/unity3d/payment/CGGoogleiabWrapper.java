/*
 * Bridges Google Play in-app billing between Unity and the CGGoogleiabHelper and CGPayment
 * singletons. Calls from Unity are forwarded to the helper with little or no conversion. Results
 * come back asynchronously through one shared GoogleiabDelegate and through listeners that
 * setDelegate registers on CGPayment. Each sends Unity a JSON message whose callback-function-name
 * field selects the Unity method. All of them read the static callBack when they fire, so
 * setDelegate needs to run before startHelper or any purchase call for results to reach Unity.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;
import com.caltanix.sdk.payment.googleiab.GooglePlayIAPData;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All members are static; every result reaches Unity as a message rather than a return value,
 * except canMakePurchases.
 */
public class CGGoogleiabWrapper implements Proguard {
    private static String LOG_TAG = "CGGoogleiabWrapper";
    /**
     * Target for every message; shared by the delegate and all anonymous listeners, each of which
     * reads it at the moment it fires.
     */
    private static CGSDKUnityCallBack callBack;
    /**
     * One instance created at class load and registered with CGPayment by both setDelegate and
     * startHelper(String).
     */
    private static GoogleiabDelegate delegate = new GoogleiabDelegate();

    public static void buy(String productId, String providerOrderId) {
        CGGoogleiabHelper.getInstance().buy(productId, providerOrderId);
    }

    public static void buy(String productId, String providerOrderId, String throughCargo) {
        CGGoogleiabHelper.getInstance().buy(productId, providerOrderId, throughCargo);
    }

    /**
     * Answered synchronously and returned straight to Unity, with no message.
     */
    public static boolean canMakePurchases() {
        return CGGoogleiabHelper.getInstance().canMakePurchases();
    }

    public static void checkOngoingSubscripthonOrders() {
        LogUtil.terminal(LogUtil.LogType.d, null,"CGGoogleiabWrapper",
                "native CGGoogleiabWrapper checkOngoingSubscripthonOrders");
        CGGoogleiabHelper.getInstance().onCheckOnGoingSubscriptOrders();
    }

    public static void fetchStoreCountryCode() {
        // A new listener is passed on each call; the code goes to Unity under country_code in an
        // OnFetchStoreCountryCodeComplete message, using callBack as it stands when the listener
        // fires.
        CGGoogleiabHelper.getInstance().fetchStoreCountryCode(new CGPayment.FetchStoreCountryCodeListener() {
            @Override
            public void onFetchStoreCountryCodeComplete(String countryCode) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnFetchStoreCountryCodeComplete");
                json.addProperty("country_code",countryCode);
                CGWrapperUtils.UnitSendMessage(callBack, json.toString());
            }
        });
    }

    public static void getThroughCargoWithProviderOrderId(String providerOrderId) {
        LogUtil.terminal(LogUtil.LogType.d, null,"CGGoogleiabWrapper",
                "native CGGoogleiabWrapper checkOngoingSubscripthonOrders");
        CGGoogleiabHelper.getInstance().getThroughCargoWithProviderOrderId(providerOrderId);
    }

    public static void paymentServerApi(String jsonstr) {
        GooglePlayIAPData data = GooglePlayIAPData.strToObj(jsonstr);
        CGGoogleiabHelper.getInstance().paymentServerApi(data);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                   String.format("unity setDelegate unityCallBack:%s",
                   (unityCallBack != null ? "non-null" : "null")));
        callBack = unityCallBack;
        CGPayment.getInstance().setDelegate(delegate);
        CGPayment.getInstance().setCheckOnGoingSubScriptOrderErrorDelegate(new CGPayment.CheckOnGoingSubScriptOrderErrorDelegate() {
            @Override
            public void onCheckOnGoingSubScriptOrderError(CGError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnCheckOngoingSubscriptOrdersError");
                // The error is serialized to its own JSON string and nested as a string value;
                // error is dereferenced, so it must be non-null.
                json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                CGWrapperUtils.UnitSendMessage(callBack, json.toString());
            }
        });
        setNonPreOrderPurchasesCallback();
        CGPayment.getInstance().setUnfetchedProductResponseCallback(new CGPayment.UnfetchedProductResponseCallback() {
            @Override
            public void onUnfetchedProductResponse(String error) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnUnfetchedProductResponse");
                // The raw string from CGPayment goes under the message field, not the error field
                // used by the other failure messages.
                json.addProperty(CGWrapperUtils.MESSAGE,error);
                CGWrapperUtils.UnitSendMessage(callBack, json.toString());
            }
        });
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setNonConsumptionProductids(String message) {
        try {
            JSONArray jsonArray = new JSONArray(message);
            if (jsonArray.length() > 0 ) {
                List<String> ptIds = new ArrayList<String>(jsonArray.length());
                for (int n = 0; n < jsonArray.length(); n++) {
                    String val = jsonArray.getString(n);
                    ptIds.add(val);
                }
                CGGoogleiabHelper.getInstance().setNonConsumpProductIds(ptIds);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public, and also called from setDelegate, so this listener is registered as part of the
     * normal setup.
     */
    public static void setNonPreOrderPurchasesCallback() {
        CGPayment.getInstance().setNonPreOrderPurchasesCallback(new CGPayment.NonPreOrderPurchasesCallback() {
            @Override
            public void onNonPreOrderPurchasesCallback(List<String> list) {
                // Null or empty lists produce no message to Unity.
                if (list == null || list.isEmpty()) return;
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnNonPreOrderPurchasesCallback");
                // The list becomes JSON array text stored as a string, so ids a1 and b2 give the
                // message value ["a1","b2"], which Unity must parse again.
                JSONArray jsonArray = new JSONArray(list);
                json.addProperty(CGWrapperUtils.MESSAGE, jsonArray.toString());
                CGWrapperUtils.UnitSendMessage(callBack, json.toString());
            }
        });
    }

    public static void setThroughCargoForOngoingPurchases(String providerOrderId, String throughCargo, String productId) {
        CGGoogleiabHelper.getInstance().setThroughCargoForOngoingPurchases(providerOrderId, throughCargo, productId);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper() {
        // Passes a null id list to the helper and, unlike the String overload, does not register
        // the delegate itself.
        CGGoogleiabHelper.getInstance().startHelper(null);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper(String message) {
        CGPayment.getInstance().setDelegate(delegate);
        try {
            JSONArray jsonArray = new JSONArray(message);
            if (jsonArray.length() > 0) {
                List<String> ptIds = new ArrayList<String>(jsonArray.length());
                for (int n = 0; n < jsonArray.length(); n++) {
                    String val = jsonArray.getString(n);
                    ptIds.add(val);
                }
                CGGoogleiabHelper.getInstance().startHelper(ptIds);
            } else {
                if (delegate != null) delegate.onInitializeError(CGError.InitGoogleIabFailed);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onInitializeError(CGError.InitGoogleIabFailed);
        }
    }

    public static void tryCompleteUnFinishPayWithHands() {
        CGGoogleiabHelper.getInstance().tryCompleteUnFinishPayWithHands();
    }

    /**
     * Turns each CGPayment result into one Unity message; the function-name strings must match the
     * Unity methods exactly, including the lower-case onCheckOnGoingSubScriptOrder.
     */
    private static class GoogleiabDelegate implements CGPayment.PaymentDelegate {
        @Override
        public void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnPaymentPurchaseSuccessWithOrderId");
                json.addProperty(CGWrapperUtils.PRODUCT_ID,productId);
                json.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID,providerOrderId);
                CGWrapperUtils.UnitSendMessage(callBack, json.toString());
        }

        @Override
        public void onCheckOnGoingSubScriptOrder(String jsonStr) {
            // jsonStr is dereferenced for this log, so a null string throws before any message is
            // sent.
            LogUtil.terminal(LogUtil.LogType.d, null,"CGGoogleiabWrapper",
                    "checkOngoingSubscripthonOrders：" + jsonStr.toString()
                    );
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onCheckOnGoingSubScriptOrder");
                // The string is forwarded unparsed under the message field.
                json.addProperty(CGWrapperUtils.MESSAGE, jsonStr);
                CGWrapperUtils.UnitSendMessage(callBack, json.toString());
        }

        @Override
        public void onCreateOrderIdComplete(String productId, String providerOrderId, String throughCargo) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnCreateOrderIdComplete");
                json.addProperty(CGWrapperUtils.PRODUCT_ID,productId);
                json.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID,providerOrderId);
                json.addProperty(CGWrapperUtils.THROUGH_CARGO,throughCargo);
                CGWrapperUtils.UnitSendMessage(callBack, json.toString());
        }

        @Override
        public void onInitializeError(CGError error) {
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnPaymentInitializeError");
            // Reached from CGPayment and also directly from startHelper(String) when the id list
            // is empty or not valid JSON.
            json.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, json.toString());
        }

        @Override
        public void onInitializeSuccess(String message) {
            // Null becomes an empty string so the message field is always present as a string.
            if (message == null)message = "";
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnPaymentInitializeSuccess");
            json.addProperty(CGWrapperUtils.MESSAGE,message);
            CGWrapperUtils.UnitSendMessage(callBack, json.toString());
        }

        @Override
        public void onOrderInfoError(CGError error) {
            JsonObject json = new JsonObject();
            // Order-info results are sent under the OnGetThroughCargo names, not names that match
            // this method.
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnGetThroughCargoError");
            json.addProperty(CGWrapperUtils.ERROR,error.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, json.toString());
        }

        @Override
        public void onOrderInfoSuccess(String throughCargo, String productId) {
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnGetThroughCargoSuccess");
            json.addProperty(CGWrapperUtils.THROUGH_CARGO,throughCargo);
            json.addProperty(CGWrapperUtils.PRODUCT_ID,productId);
            CGWrapperUtils.UnitSendMessage(callBack, json.toString());
        }

        @Override
        public void onPurchaseError(CGError error) {
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnPaymentPurchaseError");
            json.addProperty(CGWrapperUtils.ERROR,error.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, json.toString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnPaymentPurchaseSuccess");
                json.addProperty(CGWrapperUtils.PRODUCT_ID,productId);
                json.addProperty(CGWrapperUtils.THROUGH_CARGO,throughCargo);
                CGWrapperUtils.UnitSendMessage(callBack, json.toString());
        }
    }
}
