/*
 * All methods are static. getAppUpdateInfo builds a signed parameter map from the game id, package
 * name and installed version code, sends it to a URL derived from the config endpoint, and turns
 * the reply into CGAppUpdateInfo or an error on the callback. startApkUpdate and restoreApkUpdate
 * hand straight over to CGAppUpdateController. installApk checks the file, wraps it in a
 * FileProvider content URI and opens the system installer, reporting only whether that launch
 * worked.
 */
package com.caltanix.sdk.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.appupdate.CGAppUpdateConfig;
import com.caltanix.sdk.appupdate.CGAppUpdateController;
import com.caltanix.sdk.appupdate.CGAppUpdateInfo;
import com.caltanix.sdk.appupdate.CGAppUpdateListener;
import com.caltanix.sdk.appupdate.CGAppUpdateRestoreCallback;
import com.caltanix.sdk.appupdate.CGCheckUpdateAppCallback;
import com.caltanix.sdk.appupdate.appinstall.CGAppInstallCallback;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParams;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app-update side of the CN media channel. No channel core (CGAbstractMediaChCore) is chosen
 * anywhere in the SDK, so the update runs on the SDK's own updater: the update info comes from the
 * publisher's backend ("app/update_info" beside the config service, signed as web/version_info
 * is), the dialog and the download are CGAppUpdateController's, and the installer is the system's.
 */
public final class CGCnMediaCoreManager {

    private static final String TAG = "CGCnMediaCoreManager";
    private static final String SERVICE_NAME = "app/update_info";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Private, so the class cannot be created from outside and is only used through its static
     * methods.
     */
    private CGCnMediaCoreManager() {
    }

    /**
     * Asks the backend for the newest version of this game. status 1 with data (versionName,
     * versionCode, downloadUrl, md5) is the update info; anything else is an error.
     */
    public static void getAppUpdateInfo(final CGCheckUpdateAppCallback callback) {
        Context context = ContextConstantUtils.getActiveContext();
        // Every occurrence of "config" in the endpoint URL is removed before SERVICE_NAME is
        // appended; for example ".../api/config/" becomes ".../api/" + "app/update_info".
        String requestUrl = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment()).replace("config", "") + SERVICE_NAME;
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("package_name", context.getPackageName());
        params.put("version_code", String.valueOf(DeviceUtils.getGameVersionCode(context)));
        params.put("service_name", SERVICE_NAME);
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "getAppUpdateInfo requestUrl:" + requestUrl);

        CGJsonRequest request = new CGJsonRequest(requestUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response or a missing "data" object leaves info null, which sends control
                // into the error branch below.
                JSONObject data = response == null ? null : response.optJSONObject("data");
                CGAppUpdateInfo info = data == null ? null : CGAppUpdateInfo.fromString(data.toString());
                // Success needs all three: a non-null response, status exactly 1 (optInt gives 0
                // when the key is absent), and info that parsed.
                if (response == null || response.optInt("status") != 1 || info == null) {
                    callback.onAppUpdateInfoError(CGAppUpdateErrors.create(CGAppUpdateErrors.CHANNEL_UPDATE_INFO_ERROR,
                            response == null ? "null response" : response.optString("msg", response.toString())));
                    return;
                }
                callback.onAppUpdateInfoSuccess(info);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null message into "null", and the VolleyError is kept as
                // the cause.
                callback.onAppUpdateInfoError(CGAppUpdateErrors.create(CGAppUpdateErrors.CHANNEL_UPDATE_INFO_ERROR,
                        String.valueOf(error.getMessage()), error));
            }
        });
        NetworkExtendedParams extendedParams = new NetworkExtendedParams();
        extendedParams.module = CGBaseLogBean.CORE_MODULE;
        request.setNetworkExtendedParameters(extendedParams);
        // The signature covers the same params map passed to the request, so the map must be
        // complete before this line.
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        // Twenty-second timeout with one retry, replacing any policy the request had before.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        // Sent asynchronously; getAppUpdateInfo returns before either callback runs.
        NetworkUtils.add(request);
    }

    public static void startApkUpdate(CGAppUpdateInfo updateInfo, CGAppUpdateConfig config, CGAppUpdateListener listener) {
        CGAppUpdateController.startApkUpdate(updateInfo, config, listener);
    }

    public static void restoreApkUpdate(CGAppUpdateRestoreCallback callback) {
        CGAppUpdateController.restoreApkUpdate(callback);
    }

    /**
     * Opens the system installer on the downloaded APK, handed over through the app's
     * FileProvider. Success means the installer was opened, not that the update was installed.
     */
    public static void installApk(File apkFile, CGAppInstallCallback callback) {
        // A null file, a missing path or a directory is rejected before any Android call.
        if (apkFile == null || !apkFile.isFile()) {
            callback.onInstallFailed(CGAppUpdateErrors.create(CGAppUpdateErrors.INSTALL_ERROR,
                    "APK file is missing: " + (apkFile == null ? "null" : apkFile.getAbsolutePath())));
            return;
        }
        try {
            Activity activity = ContextConstantUtils.getCurrentActivity();
            // Prefers the foreground activity and falls back to the active context when there is
            // none.
            Context context = activity != null ? activity : ContextConstantUtils.getActiveContext();
            // The authority is the package name plus ".fileprovider", so the app must declare a
            // FileProvider under that authority that covers the APK's directory; otherwise
            // getUriForFile throws and the catch below reports it.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, APK_MIME_TYPE);
            // Lets the installer read the content URI it receives.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (activity == null) {
                // Starting an activity from a non-activity context needs NEW_TASK; without it
                // startActivity throws.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(install);
            // Runs as soon as the intent is launched, whatever the user then does in the
            // installer.
            callback.onInstallOpenSuccess();
        } catch (Exception e) {
            // Any failure, such as a FileProvider mismatch or no installer activity, is reported
            // as INSTALL_ERROR with the exception attached.
            callback.onInstallFailed(CGAppUpdateErrors.create(CGAppUpdateErrors.INSTALL_ERROR, String.valueOf(e.getMessage()), e));
        }
    }
}
