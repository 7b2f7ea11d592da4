/*
 * Connects Unity to the media-channel exit UI and to the app-update flow, and reports each native
 * callback as a small JSON object. Each object carries the callback-name key with the Unity-side
 * handler name, plus an optional ERROR entry holding the error's JSON or a MESSAGE entry holding
 * text. callMediaExitUI reports to the receiver passed with that call. Every app-update listener
 * reports to the static internlUnityCallback, which is read when each event fires. sendError and
 * sendMessage build the object through createCallback and hand it to send, which logs it and
 * forwards it with CGWrapperUtils.UnitSendMessage.
 */
package com.caltanix.sdk.unity3d.core;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.appupdate.CGAppUpdateConfig;
import com.caltanix.sdk.appupdate.CGAppUpdateInfo;
import com.caltanix.sdk.appupdate.CGAppUpdateListener;
import com.caltanix.sdk.appupdate.CGAppUpdateManager;
import com.caltanix.sdk.appupdate.CGAppUpdateProgress;
import com.caltanix.sdk.appupdate.CGAppUpdateRestoreCallback;
import com.caltanix.sdk.appupdate.CGCheckUpdateAppCallback;
import com.caltanix.sdk.appupdate.appinstall.CGAppInstallCallback;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class CGSdkMediaCNWrapper {

    private static final String LOG_TAG = CGSdkMediaCNWrapper.class.getSimpleName();
    /**
     * Public, static and shared by every app-update listener. Because listeners read it per event,
     * a later setDelegate redirects the remaining events of an update that is already under way.
     */
    public static CGSDKUnityCallBack internlUnityCallback;
    /**
     * Single Gson instance, used only to serialize progress objects in json().
     */
    private static final Gson GSON = new Gson();

    public static void callMediaExitUI(CGSDKUnityCallBack unityCallBack) {
        CGSdk.callMediaExitUI(new CGCallback() {
            @Override
            public void onError(CGError e) {
                JsonObject extra = new JsonObject();
                // Both outcomes use the same handler name, so Unity tells them apart by whether
                // ERROR or MESSAGE is present. A null error or a null result leaves only the name.
                extra.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCallMediaExitUICallback");
                if (e != null) {
                    extra.addProperty(CGWrapperUtils.ERROR, e.toJsonString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnCallMediaExitUICallback onError :%s", extra.toString()));
                CGWrapperUtils.UnitSendMessage(unityCallBack, extra.toString());
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                JsonObject extra = new JsonObject();
                extra.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCallMediaExitUICallback");
                if (jsonObject != null) {
                    extra.addProperty(CGWrapperUtils.MESSAGE, jsonObject.toString());
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnCallMediaExitUICallback success :%s", extra.toString()));
                CGWrapperUtils.UnitSendMessage(unityCallBack, extra.toString());
            }

        });
    }

    /**
     * Starts every app-update payload with just the handler name, for example the name key mapped
     * to "OnRestoreSuccess". sendError or sendMessage may then add one optional field.
     */
    private static JsonObject createCallback(String callback) {
        JsonObject extra = new JsonObject();
        extra.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, callback);
        return extra;
    }

    ////////////////////////
    //  App Update
    ////////////////////////

    /**
     * 设置监听, 然后 检查版本更新
     */
    public static void getAppUpdateInfo() {
        CGAppUpdateManager.getAppUpdateInfo(new CGCheckUpdateAppCallback() {
            @Override
            public void onAppUpdateInfoError(CGSDKError error) {
                sendError(internlUnityCallback, "OnAppUpdateInfoError", error);
            }

            @Override
            public void onAppUpdateInfoSuccess(CGAppUpdateInfo info) {
                // A null info is sent as an empty MESSAGE string rather than left out, so this
                // success payload always contains the MESSAGE key.
                sendMessage(internlUnityCallback, "OnAppUpdateInfoSuccess", info == null ? "" : info.toJsonString());
            }
        });

    }


    public static void installApk(String apkFilePath) {
        // Blank paths such as "   " are rejected before any File is created. The error uses the
        // INSTALL_ERROR code and goes to the same OnInstallFailed handler as the manager's own
        // failures, so Unity sees a single failure path.
        if (apkFilePath == null || apkFilePath.trim().isEmpty()) {
            sendError(internlUnityCallback, "OnInstallFailed", CGAppUpdateErrors.create(CGAppUpdateErrors.INSTALL_ERROR, "apkFilePath is empty"));
            return;
        }

        CGAppUpdateManager.installApk(new File(apkFilePath), new CGAppInstallCallback() {

            @Override
            public void onInstallFailed(CGSDKError error) {
                sendError(internlUnityCallback, "OnInstallFailed", error);
            }

            @Override
            public void onInstallOpenSuccess() {
                // No payload is sent, because sendMessage leaves out MESSAGE when it is given
                // null.
                sendMessage(internlUnityCallback, "OnInstallOpenSuccess", null);
            }
        });
    }

    public static void restoreApkUpdate() {
        CGAppUpdateManager.restoreApkUpdate(new CGAppUpdateRestoreCallback() {
            @Override
            public void onRestoreFailed(CGSDKError error) {
                sendError(internlUnityCallback, "OnRestoreFailed", error);
            }

            @Override
            public void onRestoreSuccess() {
                sendMessage(internlUnityCallback, "OnRestoreSuccess", null);
            }
        });
    }

    /**
     * Returns null for a null progress, which makes sendMessage leave out MESSAGE. Otherwise
     * returns Gson's field-by-field JSON of the progress object.
     */
    private static String json(CGAppUpdateProgress progress) {
        return progress == null ? null : GSON.toJson(progress);
    }

    /**
     * @param infoJson   appUpdateInfoJson
     * @param configJson appUpdateConfigJson
     */
    public static void startApkUpdate(String infoJson, String configJson) {
        // Both arguments arrive from Unity as JSON text and are turned into native objects before
        // the manager sees them. Parse errors are not caught in this method.
        CGAppUpdateInfo info = CGAppUpdateInfo.fromString(infoJson);
        CGAppUpdateConfig config = CGAppUpdateConfig.fromJsonString(configJson);

        CGAppUpdateManager.startApkUpdate(info, config, new CGAppUpdateListener() {

            @Override
            public void onDialogClosed() {
                sendMessage(internlUnityCallback, "OnDialogClosed", null);
            }

            @Override
            public void onDownloadCompleted(File file) {
                // Sends the absolute path, or an empty string when the file is null, in the same
                // way getAppUpdateInfo treats a null info.
                sendMessage(internlUnityCallback, "OnDownloadCompleted", file == null ? "" : file.getAbsolutePath());
            }

            @Override
            public void onDownloadFailed(CGSDKError error) {
                sendError(internlUnityCallback, "OnDownloadFailed", error);
            }

            @Override
            public void onDownloadPaused(CGAppUpdateProgress progress) {
                sendMessage(internlUnityCallback, "OnDownloadPaused", json(progress));
            }

            @Override
            public void onDownloadProgress(CGAppUpdateProgress progress) {
                sendMessage(internlUnityCallback, "OnDownloadProgress", json(progress));
            }

            @Override
            public void onDownloadResumed(CGAppUpdateProgress progress) {
                sendMessage(internlUnityCallback, "OnDownloadResumed", json(progress));
            }

            @Override
            public void onDownloadStart() {
                sendMessage(internlUnityCallback, "OnDownloadStart", null);
            }
        });
    }

    private static void send(CGSDKUnityCallBack sdkUnityCallBack, String nativeCallback, JsonObject returnValue) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, nativeCallback + ":" + returnValue);
        // A missing receiver is logged at error level, but the payload is still handed to
        // UnitSendMessage below.
        if (sdkUnityCallBack == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, nativeCallback + " callback is null");
        }

        CGWrapperUtils.UnitSendMessage(sdkUnityCallBack, returnValue.toString());
    }


    private static void sendError(CGSDKUnityCallBack sdkUnityCallBack, String nativeCallback, CGSDKError error) {
        JsonObject value = createCallback(nativeCallback);

        // A null error sends the handler name alone, with no ERROR entry.
        if (error != null) {
            value.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
        }

        send(sdkUnityCallBack, nativeCallback, value);
    }

    private static void sendMessage(CGSDKUnityCallBack sdkUnityCallBack, String nativeCallback, String message) {
        JsonObject value = createCallback(nativeCallback);

        if (message != null) {
            value.addProperty(CGWrapperUtils.MESSAGE, message);
        }

        send(sdkUnityCallBack, nativeCallback, value);
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s",
                        (unityCallBack != null ? "non-null" : "null")));
        // Stores the receiver for all later app-update events. Null is accepted and logged as
        // "null".
        internlUnityCallback = unityCallBack;
    }

}
