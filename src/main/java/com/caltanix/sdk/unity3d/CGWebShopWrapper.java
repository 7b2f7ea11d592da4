/*
 * Connects Unity to the web shop and account-authorization features of CGWebShopManager.
 * setDelegate stores the Unity callback and registers two standing listeners, one for
 * authorization-link events and one for payload events; every other method passes a callback for
 * its own single result. Each result becomes a JSON object whose function-name field selects the
 * Unity handler, with any error nested as a JSON string. All results go through UnitSendMessage,
 * which drops them while no callback is set.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.webshop.CGWebShopManager;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import accredit.AccreditCallback;

import java.util.Locale;

public class CGWebShopWrapper implements Proguard {
    private static final String LOG_TAG = "CGCNWebShopWrapper";
    /**
     * UnitSendMessage reads this when it sends, so results that arrive before setDelegate has
     * stored a callback are lost.
     */
    private static CGSDKUnityCallBack unityCallBack;

    public static void UnitSendMessage(String value) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s",
                        value, Thread.currentThread().getName()));
        // Null is the only check made here; the message has already been logged, so dropped
        // results still show in the debug log.
        if (unityCallBack != null) {
            unityCallBack.onCommonResult(value);
        }
    }

    public static void setDelegate(final CGSDKUnityCallBack callBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s", callBack != null ? "non-null" : "null"));

        CGWebShopWrapper.unityCallBack = callBack;

        // These two listeners are registered only here, so authorization-link and payload events
        // reach Unity only after setDelegate has run.
        CGWebShopManager.getInstance().
                setAuthorizationLinkListener(new CGWebShopManager.AuthorizationLinkListener() {
                    @Override
                    public void onReceiveNeedAuthorizationLink() {
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                                "OnReceiveNeedAuthorizationLink");
                        CGWebShopWrapper.UnitSendMessage(jsonObj.toString());
                    }
                });

        CGWebShopManager.getInstance().setAuthorizationPayloadListener(new CGWebShopManager.AuthorizationPayloadListener() {
            @Override
            public void onReceiveAuthorizationWithPayload(String payload) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "OnReceiveAuthorizationWithPayload");
                // The payload is forwarded as is; if it is null, Gson stores a JSON null under
                // this key.
                jsonObj.addProperty("payload", payload);
                CGWebShopWrapper.UnitSendMessage(jsonObj.toString());
            }
        });
    }


    public static void openWebShop(final String userKey) {
        CGWebShopManager.getInstance().
                openWebShop(userKey, new CGWebShopManager.WebShopOpenListener() {
                    @Override
                    public void onOpenWebshopResult(CGError cgError) {
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                                "OnOpenWebshopResult");
                        if (cgError != null) {
                            jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                        }
                        CGWebShopWrapper.UnitSendMessage(jsonObj.toString());
                    }
                });
    }

    public static void openQRCodeScanner() {
        CGWebShopManager.getInstance()
                .requestQRCodeScan(new AccreditCallback() {
                    @Override
                    public void callbackWithError(CGError cgError) {
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                                "OnOpenQRCodeScannerResult");
                        if (cgError != null) {
                            jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                        }
                        CGWebShopWrapper.UnitSendMessage(jsonObj.toString());
                    }
                });
    }

    public static void cancelAuthorizeUser() {
        CGWebShopManager.getInstance()
                .cancelAuthorizeUser(new AccreditCallback() {
                    @Override
                    public void callbackWithError(CGError cgError) {
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                                "OnCancelAuthorizeUserResult");
                        if (cgError != null) {
                            jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                        }
                        CGWebShopWrapper.UnitSendMessage(jsonObj.toString());
                    }
                });
    }

    public static void authorizeUserWithParam(final String additional) {
        CGWebShopManager.getInstance()
                .authorizeUserWithParam(additional, new AccreditCallback() {
                    @Override
                    public void callbackWithError(CGError cgError) {
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                                "OnAuthorizeUserResult");
                        if (cgError != null) {
                            jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                        }
                        CGWebShopWrapper.UnitSendMessage(jsonObj.toString());
                    }
                });
    }

    public static void authorizeUser() {
        CGWebShopManager.getInstance()
                .authorizeUser(new AccreditCallback() {
                    @Override
                    public void callbackWithError(CGError cgError) {
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                                "OnAuthorizeUserResult");
                        if (cgError != null) {
                            jsonObj.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                        }
                        CGWebShopWrapper.UnitSendMessage(jsonObj.toString());
                    }
                });
    }
}
