/*
 * Reports a detected ANR as an error-level rum log. It puts the app version, package, device name,
 * OS version and available memory into a JSON string, then sends that string with the error's
 * stack trace through LogUtil.terminal.
 */
package com.caltanix.sdk;

import android.util.Log;

import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.anrwatchdog.ANRError;
import com.caltanix.sdk.utils.anrwatchdog.ANRWatchDog;

import org.json.JSONException;
import org.json.JSONObject;

public class AnrListener implements ANRWatchDog.ANRListener {

    public final CGSDKApplication application;

    public AnrListener(CGSDKApplication application) {
        this.application = application;
    }

    @Override
    public void onAppNotResponding(ANRError error) {

        JSONObject param = new JSONObject();
        // A JSONException only prints its trace, so the report is still sent with the fields that
        // were put before the failure.
        try {
            param.put("GameVersionName", DeviceUtils.getGameVersionName(application.getApplicationContext()));
            param.put("PackageName", DeviceUtils.getPackageName(application.getApplicationContext()));
            param.put("DeviceName", DeviceUtils.getDeviceName());
            param.put("OsVersion", DeviceUtils.getOsVersion());
            param.put("AvailableMemory", DeviceUtils.getAvailableMemory(application.getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The device details go in eventParams and the whole ANRError stack trace goes in logs,
        // under the CGSDKApplication tag with method name ANRWatchDog.
        LogUtil.terminal(new CGNormalReportLog.Builder(CGSDKApplication.TAG, "ANR")
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("ANRWatchDog")
                .eTag("Detected Application Not Responding!")
                .eventParams(param.toString())
                .logs(Log.getStackTraceString(error))
                .build());
    }
}
