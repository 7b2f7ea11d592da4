/*
 * Connects the account-removal API to a Unity-side callback. The static entry methods take JSON
 * strings from the caller, parse them into request objects and pass them to RemoveAccountApi.
 * Results come back through one shared AccountRemoveCallback instance. That instance packs each
 * result into a JSON object naming the Unity handler, then posts it to the main thread through
 * UnitSendMessage. setRemoveAccountDelegate must run first, because it stores the Unity callback
 * in shared static state and registers the delegate; until then every delegate body is skipped.
 * setRemoveProcessObserver sends user-center delete clicks through the same message path.
 */
package com.caltanix.sdk.unity3d;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.RemoveAccountApi;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import accountremoval.AccountRemoveCallback;
import accountremoval.EmailCodeInfo;
import accountremoval.IdentityInfo;
import accountremoval.RemovalTiming;

import account.DeleteAccountResponse;
import account.VerifyCallback;

public class CGRemoveAccountWrapper {

    /**
     * Set on every setRemoveAccountDelegate call; held weakly so that this static field does not
     * keep the Activity from being collected.
     */
    private static WeakReference<Activity> activityWeakReference;
    private static String LOG_TAG = CGRemoveAccountWrapper.class.getSimpleName();

    /**
     * Read by every delegate method and by UnitSendMessage; it is null until
     * setRemoveAccountDelegate runs, and while it is null every result is dropped without being
     * sent.
     */
    private static CGSDKUnityCallBack callBack = null;

    /**
     * Created once with the class and registered again on each setRemoveAccountDelegate call;
     * every method builds a message whose CALLBACK_FUNCTION_NAME field names the Unity handler
     * that should receive it.
     */
    private static final AccountRemoveCallback delegate = new AccountRemoveCallback() {

        @Override
        public void onRemoveAccountCallback(String fpId, CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, int status, CGError error) {
            // Checked here and again inside UnitSendMessage, because
            // setRemoveAccountDelegate(null) may clear the field before the posted runnable runs.
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRemoveAccountCallback");
                jsonObject.addProperty("fpid", fpId);
                if (null != accountRemoveGeneralStatus) {
                    // The enum goes out as the int from statusToInt; when the status is null the
                    // key is left out rather than sent as null.
                    jsonObject.addProperty("accountRemoveGeneralStatus", CGAccountRemoveGeneralStatus.statusToInt(accountRemoveGeneralStatus));
                }
                jsonObject.addProperty("accountRemoveStatus", status);
                if (null != error) {
                    // The error is embedded as a JSON string value, not a nested object, so the
                    // receiver has to parse that field a second time.
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRemoveAccountCallback success :%s", jsonObject.toString()));
                // The send is posted to the main thread, so onCommonResult runs later, not before
                // this method returns.
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onRequestAccountRemovalStatusCallback(String fpId, CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, int status, CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestAccountRemovalStatusCallback");
                jsonObject.addProperty("fpid", fpId);
                if (null != accountRemoveGeneralStatus) {
                    jsonObject.addProperty("accountRemoveGeneralStatus", CGAccountRemoveGeneralStatus.statusToInt(accountRemoveGeneralStatus));
                }
                jsonObject.addProperty("accountRemoveStatus", status);
                if (null != error) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRequestAccountRemovalStatusCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onRequestDeleteAccountEmailVerificationCodeCallback(IdentityInfo emailInfo, CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestDeleteAccountEmailVerificationCodeCallback");
                if (null != emailInfo) {
                    // The identity info is sent as a serialized string under removalAccountInfo,
                    // and the key is absent when the info is null.
                    jsonObject.addProperty("removalAccountInfo", emailInfo.toJson());
                }
                if (null != error) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnVerifyUserIdentityCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onRequestValidSocialListCallback(List<CGAccountType> socialTypeList, CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestValidSocialListCallback");
                JsonArray jsonArray = new JsonArray();
                if (null != socialTypeList) {
                    for (CGAccountType accountType : socialTypeList) {
                        // Each type is sent by its enum constant name, so this list is made of
                        // strings, while requestAvailableSocialList receives integers.
                        jsonArray.add(accountType.name());
                    }

                    // The array is stored as a string value, not as a nested array; an empty list
                    // gives "[]", and a null list leaves the key out.
                    jsonObject.addProperty("typeList", jsonArray.toString());
                }

                if (null != error) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRequestValidSocialListCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onRevokeAccountRemovalCallback(String fpId, CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, int status, CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRevokeAccountRemovalCallback");
                jsonObject.addProperty("fpid", fpId);
                if (null != accountRemoveGeneralStatus) {
                    jsonObject.addProperty("accountRemoveGeneralStatus", CGAccountRemoveGeneralStatus.statusToInt(accountRemoveGeneralStatus));
                }
                jsonObject.addProperty("accountRemoveStatus", status);
                if (null != error) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRevokeAccountRemovalCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onUserAccountDeleteProcessUICallback(CGError error, String title) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnUserAccountDeleteProcessUICallback");
                // The title argument travels under the "fpid" key, and only when it is non-empty;
                // a null or empty title leaves the key out.
                if (!TextUtils.isEmpty(title)) {
                    jsonObject.addProperty("fpid", title);
                }

                if (null != error) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRemoveAccountCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onVerifyUserIdentityCallback(IdentityInfo emailInfo, CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnVerifyUserIdentityCallback");
                if (null != emailInfo) {
                    jsonObject.addProperty("removalAccountInfo", emailInfo.toJson());
                }
                if (null != error) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnVerifyUserIdentityCallback success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

    };

    public static void continueDeleteAccountProcess(String userChoice) {
        // The user's choice arrives as JSON, is parsed into a DeleteAccountResponse and is passed
        // on without further checks.
        DeleteAccountResponse response = DeleteAccountResponse.fromJson(userChoice);
        RemoveAccountApi.continueDeleteAccountProcess(response);
    }

    /**
     * Unlike the other entry points, this one is synchronous: it returns the RemovalTiming as
     * JSON, or an empty string when the API returns null, so the caller reads "" as "no info".
     */
    public static String GetAccountRemovalDetailInfo() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start getAccountRemovalDetailInfo"));
        RemovalTiming removalTiming = RemoveAccountApi.getAccountRemovalDetailInfo();
        String result = "";
        if (null != removalTiming) {
            result = removalTiming.toJson();
        }
        return result;
    }

    public static void ShowRevokeAccountView() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start ShowRevokeAccountView"));
        RemoveAccountApi.showRevokeAccountView();
    }

    /**
     * Delivery runs through CGWrapperUtils.runInMain, and callBack is read again inside the
     * runnable, so a callback cleared in the meantime drops the message.
     */
    public static void UnitSendMessage(final String result) {
        CGWrapperUtils.runInMain(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));

                if (callBack != null) {
                    callBack.onCommonResult(result);
                }
            }
        });
    }

    public static void removeAccount(String infoJson) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start removeAccount"));
        // The caller's JSON is parsed into an IdentityInfo and handed on unchanged.
        IdentityInfo accountInfo = IdentityInfo.fromJson(infoJson);
        RemoveAccountApi.removeAccount(accountInfo);
    }

    public static void requestAccountRemovalStatus() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start requestAccountRemovalStatus"));
        RemoveAccountApi.requestAccountRemovalStatus();
    }

    public static void requestAvailableSocialList(String jsonArrayStr) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start requestAvailableSocialList"));
        // The input is a JSON array of ints, for example "[1,3]". Each int is turned into a type
        // name by CGAccountWrapper.getAccountTypeFromInt, and that name into an enum by
        // CGAccountType.fromString.
        List<CGAccountType> availableLoginTypes = new ArrayList<>();
        Gson gson = new Gson();
        JsonArray jsonArray = gson.fromJson(jsonArrayStr, JsonArray.class);
        // Elements must be numeric; otherwise getAsInt throws and the request stops before
        // RemoveAccountApi is called.
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonElement jsonElement = jsonArray.get(i);
            if (null != jsonElement) {
                int typeInt = jsonElement.getAsInt();
                CGAccountType cgAccountType = CGAccountType.fromString(CGAccountWrapper.getAccountTypeFromInt(typeInt));
                availableLoginTypes.add(cgAccountType);
            }
        }

        RemoveAccountApi.requestAvailableSocialList(availableLoginTypes);
    }

    public static void requestDeleteAccountEmailVerificationCode(String emailInfoJsonStr) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start requestDeleteAccountEmailVerificationCode"));
        EmailCodeInfo emailCodeInfo = EmailCodeInfo.fromJson(emailInfoJsonStr);
        RemoveAccountApi.requestDeleteAccountEmailVerificationCode(emailCodeInfo);
    }

    public static void revokeAccountRemoval() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start revokeAccountRemoval"));
        RemoveAccountApi.revokeAccountRemoval();
    }

    public static void setRemoveAccountDelegate(CGSDKUnityCallBack callBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity setDelegate unityCallBack:%s", callBack != null ? "non-null" : "null"));
        // Captures whichever Activity is current at registration; each later call replaces it.
        activityWeakReference = new WeakReference<>(ContextConstantUtils.getCurrentActivity());
        CGRemoveAccountWrapper.callBack = callBack;
        // callBack is assigned before the delegate is registered, so a result delivered right
        // after registration already finds the Unity callback set.
        RemoveAccountApi.setRemoveAccountDelegate(delegate);
    }

    public static void setRemoveProcessObserver() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[RemoveAccount-QA] setRemoveProcessObserver");
        // Each call registers a new observer; its message carries only the handler name and no
        // data.
        RemoveAccountApi.setRemoveProcessObserver(new VerifyCallback() {
            @Override
            public void onClickUserCenterDeleteAction() {
                if (callBack != null) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnClickUserCenterDeleteAction");
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onClickUserCenterDeleteAction success :%s", jsonObject.toString()));
                    UnitSendMessage(jsonObject.toString());
                }
            }

        });
    }

    public static void setupUserCenterConfig(String cgsUserCenterConfig) {
        // The config string is converted by CGSUserCenterConfig.strToCGSUserCenterConfig and
        // passed on as is.
        CGSUserCenterConfig userCenterConfig = CGSUserCenterConfig.strToCGSUserCenterConfig(cgsUserCenterConfig);
        RemoveAccountApi.setupUserCenterConfig(userCenterConfig);
    }

    public static void verifyUserIdentity(String infoJson) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[RemoveAccount-QA] unity start verifyUserIdentity"));
        // Parses into the same EmailCodeInfo type as requestDeleteAccountEmailVerificationCode, so
        // both entry points accept the same JSON shape.
        EmailCodeInfo emailCodeInfo = EmailCodeInfo.fromJson(infoJson);
        RemoveAccountApi.verifyUserIdentity(emailCodeInfo);
    }

}
