/*
 * Exposes the core SDK to Unity as static methods. Most of them forward one-to-one to CGSdk or
 * LocalStorageUtils, or to native objects built from Unity's string and number arguments. The
 * asynchronous install results go back as JSON through UnitSendMessage, which logs the payload
 * with the current thread name and calls onCommonResult on the receiver. That receiver is the
 * static internlUnityCallback, set by setDelegate and read when each result fires. Results
 * therefore reach Unity only if a non-null receiver is stored by then.
 */
package com.caltanix.sdk.unity3d.core;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.CGSettings;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSdkWrapper implements Proguard {

    public static CGSDKUnityCallBack internlUnityCallback;
    private static String LOG_TAG = CGWrapperUtils.class.getSimpleName();


    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack,String data) {
        LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG,String.format(Locale.getDefault(),"unity UnitSendMessage:%s ,currentThread:%s", data, Thread.currentThread().getName()));
        // A null receiver drops the message after it has been logged, with no error raised.
        if(unityCallBack != null) {
            unityCallBack.onCommonResult(data);
        }
    }

    @Deprecated
    public static void endGameServer() {
    }

    public static int getCnMediaChannelId() {
        return CGSdk.getCnMediaChannelId();
    }

    public static boolean getPrivacyAgreementStatus() {
        return LocalStorageUtils.getPrivacyAgreementStatus( ContextConstantUtils.getActiveContext());
    }


    /**
     * @param enviromentType sandBox or production
     */
    public static void install(String enviromentType) {

        // The comparison ignores case under Locale.ROOT: "Production" or "PRODUCTION" picks
        // productionFactory, and any other value, such as "sandBox" or "", picks sandboxFactory. A
        // null enviromentType throws before CGSdk.install is called.
        CGSdk.install(CGSettings.EnviromentType.Production.name().toLowerCase(Locale.ROOT)
                        .equals(enviromentType.toLowerCase(Locale.ROOT)) ? CGSettings.productionFactory() : CGSettings.sandboxFactory(),
                new CGSdk.OnInstallSdkListener() {
                    @Override
                    public void onError(CGError cgError) {
                        JsonObject extra = new JsonObject();
                        extra.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkInstallError");
                        extra.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

                        // The receiver is read here, when the result arrives, not when install was
                        // called.
                        UnitSendMessage(internlUnityCallback, extra.toString());
                    }

                    @Override
                    public void onSuccess() {
                        JsonObject extra = new JsonObject();
                        extra.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkInstallSuccess");

                        UnitSendMessage(internlUnityCallback, extra.toString());
                    }
                });
    }

    public static boolean isSdkInstalled() {
        return CGSdk.isSdkInstalled();
    }


    /**
     * 日志各种
     */
    public static void logNewUser(String userId) {
        CGSdk.logNewUser(userId);
    }

    public static void logPayment(String orderId, String productId, String price, String currency) {
        return;
    }

    public static void logUserInfoUpdate(String userId, String userName, String roleId, String roleName, String serverId, boolean isCreated) {
        UserInfo userInfo = new UserInfo();
        // All six values go into one UserInfo, which CGSdk logs as a single update.
        userInfo.update(userId, userName, roleId, roleName, serverId, isCreated);

        CGSdk.logUserInfoUpdate(userInfo);
    }

    /**
     * 日志各种
     */
    public static void logUserLogin(String userId) {
        CGSdk.logUserLogin(userId);
    }

    public static void logUserLogout() {
        CGSdk.logUserLogout();
    }

    public static void reportExceptionToCrashlytics(String exceptionName, String exceptionContent) {

        // The content becomes the cause's message and the name becomes the outer message, so a
        // report shows both without needing a custom exception type.
        Throwable throwable = new Throwable(exceptionContent);
        Exception exception = new Exception(exceptionName, throwable);

        CGSdk.reportExceptionToCrashlytics(exception);
    }

    public static void setConfigEndPointBackUp(String url) {
        // TextUtils.isEmpty rejects null and "" but lets a whitespace-only url through. The
        // exception is thrown to the caller; no callback is used.
        if (TextUtils.isEmpty(url)) throw new IllegalArgumentException("error:config endpoint must not be empty,if you use this api");

        CGSdk.setConfigEndpointBackup(url);
    }

    /**
     * 各种配置
     */
    public static void setDebug(boolean isDebug) {
        CGSdk.setDebug(isDebug);
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG,String.format(Locale.getDefault(),"unity setDelegate unityCallBack:%s",  (unityCallBack != null ? "non-null":"null")));
        internlUnityCallback = unityCallBack;
    }

    public static void setGameLanguage(int languageCode) {
        LogUtil.terminal(LogUtil.LogType.d,null, "CGWrapperConstants","setGameLanguage language code = "+languageCode);
        // languageCode is used as the index of a CGLanguage constant, so it depends on the enum's
        // declaration order. A negative or too-large code throws ArrayIndexOutOfBoundsException.
        CGSdk.setGameLanguage(SystemUtil.CGLanguage.values()[languageCode]);
    }

    public static void setGameObject(String gameObjectName) {
    }

    public static void setGameUserData(String gameUserDataJson) {
        // Unity passes the user data as JSON text, and GameUserData.stringToGameUserData converts
        // it before it reaches CGSdk.
        CGSdk.setGameUserData(GameUserData.stringToGameUserData(gameUserDataJson));
    }

    public static void setPrivacyAgreementStatus(boolean status) {
        // Written against whichever context is active at call time, and read back by
        // getPrivacyAgreementStatus through the same storage helper.
        LocalStorageUtils.setPrivacyAgreementStatus(ContextConstantUtils.getActiveContext(), status);
    }

    public static void setPushSmallIcon() {
    }


    public static void startGameServer() {
        CGSdk.startGameServer();
    }


    // eventData is parsed as JSON only when it is not empty
    public static void traceData(String eventName, String eventData, int type) {
        JSONObject data = null;
        try {
            if (!TextUtils.isEmpty(eventData))
                data = new JSONObject(eventData);
        } catch (JSONException e) {
            // Malformed JSON is only printed. data stays null and the event is still traced, the
            // same as for empty eventData.
            e.printStackTrace();
        }
        CGSdk.traceData(eventName, data, type);
    }


}
