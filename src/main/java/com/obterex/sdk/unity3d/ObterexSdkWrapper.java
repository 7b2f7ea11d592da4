/*
 * Connects a Unity game to the SDK on Android. Static methods called from Unity forward their
 * arguments to the SDK, and SDK callbacks are turned into UnitySendMessage calls aimed at the game
 * object stored by setGameObject. Every listener reads the same static gameObject field, so
 * setGameObject should run before install or any query whose results are sent back. install
 * chooses production or sandbox settings, registers the push, marketing and permission listeners,
 * and then starts installation. Installation success or failure is reported back as a Unity
 * message. Payloads sent to Unity are JSON strings, or empty strings where there is no data.
 */
package com.obterex.sdk.unity3d;

import android.text.TextUtils;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.ObterexSettings;
import com.obterex.sdk.dynamicproxy.AopAnnotation;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.DeviceInfo;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSdkWrapper {
    private static final String TAG = "ObterexSdkWrapper";
    /**
     * Target of every UnitySendMessage call in this class, shared by all listeners; it stays null
     * until setGameObject assigns it.
     */
    private static String gameObject;


    public static void setGameObject(String gameObject) {
        ObterexSdkWrapper.gameObject = gameObject;
    }

    public static void setGameLanguage(int language_code) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "setGameLanguage language code = " + language_code);
        // language_code is used as an index into the enum's declaration order, so reordering
        // ObterexLanguage changes the mapping, and a code outside 0..values().length-1 throws
        // ArrayIndexOutOfBoundsException.
        ObterexSdk.ObterexLanguage[] obterexLanguages = ObterexSdk.ObterexLanguage.values();
        ObterexSdk.setGameLanguage(obterexLanguages[language_code]);

    }

    public static void install(String environment) {
        ObterexSettings settings;
        // The comparison ignores case, so "production" and "PRODUCTION" both pick production
        // settings, and any other string, including a misspelling, falls back to sandbox; a null
        // environment throws NullPointerException at toLowerCase.
        if (ObterexSettings.EnviromentType.Production.name().toLowerCase().equals(environment.toLowerCase())) {
            settings = ObterexSettings.productionFactory();
        } else {
            settings = ObterexSettings.sandboxFactory();
        }
        ObterexSdk.registerPushNotificationListener(new ObterexSdk.OnReceivePushNotificationListener() {
            @Override
            public void onReceivePushNotification(String channel, boolean isAppInForeground, String message) {
                // If put throws JSONException, the exception is only printed and the partly filled
                // object is still sent, so Unity receives a message either way.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("channel", channel);
                    jsonObject.put("isAppInForeground", isAppInForeground);
                    jsonObject.put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkReceiveNotificationMessage", jsonObject.toString());
            }

            @Override
            public void onPushRegisterReady(boolean isRegister, String pushToken) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isRegister", isRegister);
                    jsonObject.put("pushToken", pushToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkPushRegisterReadyMessage", jsonObject.toString());

            }

            @Override
            public void onPushNotificationClickBack(String pushMessage) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("pushMessage", pushMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkPushNotificationClickBack", jsonObject.toString());
            }

            @Override
            public void onNotificationAuthorizationStatus(boolean status) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage(gameObject, "OnNotificationAuthorizationStatus", jsonObject.toString());
            }
        });
        ObterexSdk.registerMarketingListener(new ObterexSdk.OnReceiveMarketingMessageListener() {
            @Override
            public void onReceiveMarketingMessage(String channel, String label, String fpid) {
                // The JSON payload is built from a map in one step, so this listener needs no
                // JSONException handling, unlike the push listener above.
                HashMap<String, Object> params = new HashMap<>();
                params.put("channel", channel);
                params.put("label", label);
                params.put("fpid", fpid);
                JSONObject jsonObject = new JSONObject(params);

                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkReceiveMarketingMessage", jsonObject.toString());
            }
        });
        ObterexSdk.registerRequestPermissionListener(new ObterexSdk.OnRequestPermissionListener() {
            @Override
            public void onRequestPermissionResult(HashMap<String, Integer> map) {
                // Each permission name becomes a key whose value is its integer result, and the
                // whole map goes to Unity as one JSON object.
                JSONObject jsonObject = new JSONObject(map);
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkRequestPermissionResult", jsonObject.toString());
            }
        });

        ObterexSdk.install(settings, new ObterexSdk.OnInstallSdkListener() {
            @AopAnnotation
            @Override
            public void onSuccess() {
                // Success sends an empty payload, while onError below sends the error's own JSON
                // form, so Unity can tell the two apart by method name alone.
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkInstallSuccess", "");
            }

            @AopAnnotation
            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkInstallError", error.toJsonString());
            }
        });
    }

    public static void setPushSmallIcon() {
        // No-op.
    }

    public static void startGameServer() {
        ObterexSdk.startGameServer();
    }

    /**
     * 废弃
     */
    @Deprecated
    public static void endGameServer() {
        ObterexSdk.endGameServer();
    }


    public static void traceData(String tag, String data, int channel) {
        // The payload stays null when data is empty or is not valid JSON, and the event is still
        // traced in both cases, just without a payload.
        JSONObject jsonObject = null;
        try {
            if (!TextUtils.isEmpty(data)) {
                jsonObject = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ObterexSdk.traceData(tag, jsonObject, channel);
    }


    public static boolean isSdkInstalled() {
        return ObterexSdk.isSdkInstalled();
    }

    public static void logUserLogin(String fpid) {
        ObterexSdk.logUserLogin(fpid);
    }

    public static void logNewUser(String fpid) {
        ObterexSdk.logNewUser(fpid);
    }

    public static void logUserLogout() {
        ObterexSdk.logUserLogout();
    }


    public static void logPayment(String productId, String currency, String price, String originalJson) {
        // No-op.
    }

    public static void logUserInfoUpdate(String nickname, String roleName, String phone, String email, String country, boolean isVip) {
        UserInfo userInfo = new UserInfo();
        userInfo.update(nickname, roleName, phone, email, country, isVip);
        ObterexSdk.logUserInfoUpdate(userInfo);

    }

    public static void reportExceptionToCrashlytics(String tag, String msg) {
        // The tag becomes the reported exception's message, and msg rides along as its cause, so
        // both show up in the reported trace.
        Throwable throwable = new Throwable(msg);
        Exception exception = new Exception(tag, throwable);
        ObterexSdk.reportExceptionToCrashlytics(exception);
    }

    public static void setConfigEndPointBackUp(String url) {
        // Unlike the other entry points, an empty or null url is rejected with an exception
        // instead of being ignored.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("error:config endpoint must not be empty,if you use this api");
        }
        ObterexSdk.setConfigEndpointBackup(url);
    }

    public static void quaryDeviceLevel(String deviceInfomation) {
        // Empty input returns without sending anything, so neither OnQueryDeviceLevelSuccess nor
        // OnQueryDeviceLevelFail reaches Unity.
        if (deviceInfomation.isEmpty()) return;
        try {
            JSONObject jsonObject = new JSONObject(deviceInfomation);
            // gameName must be present, because getString throws JSONException when it is missing,
            // and the catch below then ends the call with no message to Unity. The key is removed
            // afterwards so that only the device fields form the DeviceInfo; for example,
            // {"gameName":"g","model":"x"} queries game g with {"model":"x"}.
            String game_name = jsonObject.getString("gameName");
            jsonObject.remove("gameName");
            ObterexSdk.queryDeviceLevel(game_name, new DeviceInfo(jsonObject), new DeviceUtils.OnQueryDeviceLevel() {
                @Override
                public void onQuerySuccess(JSONObject result_json) {

                    // The SDK's result JSON is forwarded unchanged, while onQueryFail sends an
                    // empty string.
                    UnityPlayer.UnitySendMessage(gameObject, "OnQueryDeviceLevelSuccess", result_json.toString());

                }

                @Override
                public void onQueryFail() {
                    UnityPlayer.UnitySendMessage(gameObject, "OnQueryDeviceLevelFail", "");
                }
            });
        } catch (JSONException e) {
            // Malformed JSON also ends here, with only a printed stack trace and no callback to
            // Unity.
            e.printStackTrace();
        }
    }
}
