/*
 * Sends debug and verification events as small JSON messages over TCP to a host on port 9999,
 * where the host is set through resetHost or staticCheckStart. Every send helper funnels into
 * sendToPc. It does nothing until a host is set, and otherwise runs each send on a five-thread
 * pool with a fresh socket per message. checkOpenDebug turns SDK debug mode on by matching a
 * system property against the package name joined to the game id, and it persists the result.
 * isSdkVerifyCheckStart reports whether a host or that stored flag is present.
 */
package com.caltanix.sdk.utils.VerificationTool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.SystemUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationUtils {
    private static String LOG_TAG = "VerificationUtils";
    /**
     * Five threads shared by all sendToPc calls, so sends run off the caller's thread and can
     * complete out of order.
     */
    private static ExecutorService singlePool = Executors.newFixedThreadPool(5);
    /**
     * Null until resetHost runs; while it is empty, sendToPc drops every message.
     */
    private static String HOST = null;
    private static final int TCP_SERVER_PORT = 9999;
    private static String DEBUG_TAG = "debug.cgsdk.app";

    /**
     * Each ...SendToPc wrapper differs only in the module string it tags the message with.
     */
    public static void AdjustSendToPc(final String action, final String msg, final int status) {
        sendToPc("adjust", action, msg, status);
    }

    public static void BiSendToPc(final String action, final String msg, final int status) {
        sendToPc("bi", action, msg, status);
    }

    public static void FunctionSendToPc(final String action, final String msg, final int status) {
        sendToPc("function", action, msg, status);
    }

    public static void RequestUrlSendToPc(final String action, final String msg, final int status) {
        sendToPc("RequestUrl", action, msg, status);
    }

    public static void checkOpenDebug() {
        // Runs on a new thread, so the caller returns before the flag is saved or wiped, and an
        // isSdkVerifyCheckStart call made right after may still see the previous value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = ContextConstantUtils.getActiveContext();
                String debugProperty = SystemUtil.getAdbProperty(DEBUG_TAG);
                // For example, package com.example.game with game id 42 gives
                // "com.example.game.42", which the property must equal exactly.
                String appDebugTag = String.format("%s.%s", context.getPackageName(), ContextConstantUtils.getGameId());

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("debugProperty:%s, appDebugTag:%s",
                                debugProperty, appDebugTag));
                if (appDebugTag.equals(debugProperty)) {
                    LocalStorageUtils.save(context, "cg_is_open_debug", true);
                    LogUtil.setLOG(true);
                } else {
                    // Any mismatch, including an unset property, removes the stored flag, but
                    // LogUtil logging enabled earlier in this process is not switched off here.
                    LocalStorageUtils.wipe(context, "cg_is_open_debug");
                }
            }
        }).start();
    }

    public static boolean isSdkVerifyCheckStart() {
        boolean sdkIsOpenDebug = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getActiveContext(),
                "cg_is_open_debug", false);
        // True if a host was set in this process or checkOpenDebug has stored the flag.
        return !TextUtils.isEmpty(HOST) || sdkIsOpenDebug;
    }

    public static void resetHost(String host) {
        HOST = host;
    }

    public static void sendToPc(String module, String action, String msg, int status) {
        if (TextUtils.isEmpty(HOST)) {
            return;
        }
        singlePool.submit(new Runnable() {
            @Override
            public void run() {
                // Stays empty until the JSON is built, so a connect failure logs the error with no
                // payload.
                String sent = "";
                Socket socket = new Socket();
                try {
                    // The connect attempt times out after 1000 ms. HOST is read when the task
                    // runs, not when it is submitted, so a resetHost call in between changes the
                    // target.
                    socket.connect(new InetSocketAddress(HOST, TCP_SERVER_PORT), 1000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("module", module);
                        jsonObject.put("msg", msg);
                        jsonObject.put("action", action);
                        jsonObject.put("status", status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sent = jsonObject.toString();

                    // No newline is appended to the message, and the server's reply is read as a
                    // single line.
                    out.write(sent);
                    out.flush();

                    // readLine returns null if the server closes without replying; that becomes
                    // the text "null" and is not treated as a failure.
                    String received = in.readLine() + System.getProperty("line.separator");
                    if (received.trim().equals("fail")) { //server返回fail时打印发送和接收的信息
                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sent: " + sent);
                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "received: " + received);
                    }
                    socket.close();
                } catch (UnknownHostException e) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "UnknownHostException: " + sent);
                    e.printStackTrace();
                } catch (IOException e) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "IOException: " + sent);
                    e.printStackTrace();
                } finally {
                    // Closes the socket on every path, including when connect throws before the
                    // streams exist.
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void staticCheckStart(String ipPort, Activity activity) {
        // The host is the text after the first colon, e.g. "a:b" gives "b"; the port stays 9999.
        // Input with no colon throws ArrayIndexOutOfBoundsException before anything is sent.
        resetHost(ipPort.split(":")[1]);
        String sha1 = DeviceUtils.getSHA1Signature(activity);
        String sha256 = DeviceUtils.getSHA256Signature(activity);
        String md5 = DeviceUtils.getSignMd5Str(activity);
        String targetsdkversion = String.valueOf(activity.getApplicationInfo().targetSdkVersion);
        JSONObject jsonObject = new JSONObject();
        // Any exception here, such as missing package info or absent metaData, skips the remaining
        // puts, but the partly filled JSON is still sent.
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                jsonObject.put("versionName", pi.versionName);//包的版本名
                jsonObject.put("versionCode", pi.versionCode);//包的版本号
                jsonObject.put("targetSdkVersion", targetsdkversion);//包的targetSdkVersion
                jsonObject.put("appName", activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()));
            }
            jsonObject.put("sha1", sha1);
            jsonObject.put("sha256", sha256);
            jsonObject.put("md5", md5);
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // The value is "production" only when the dd_sdk_environment_production meta-data
            // boolean is true; a missing key reads as false and gives "sandbox".
            jsonObject.put("environment", applicationInfo.metaData.getBoolean("dd_sdk_environment_production") ? "production" : "sandbox");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Here the module is "static_test_begin", the action slot carries the app info JSON, the
        // msg slot carries the APK path from getPackageResourcePath, and the status is 1.
        VerificationUtils.sendToPc("static_test_begin", jsonObject.toString(), activity.getApplicationContext().getPackageResourcePath(), 1);
    }

}
