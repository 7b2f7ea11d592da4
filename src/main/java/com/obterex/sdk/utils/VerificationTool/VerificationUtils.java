/*
 * Reports app details and SDK events as JSON over TCP to a host on port 9999. staticCheckStart or
 * resetHost must run first, because each sets the shared static HOST and sendToPc drops every
 * message while HOST is empty. staticCheckStart collects version data, signing hashes, the target
 * SDK and an environment flag into JSON and hands it to sendToPc. The four wrapper methods forward
 * caller events under fixed module names. Each send runs on a shared thread pool, opens a new
 * socket, writes one JSON object, logs the one-line reply and closes.
 */
package com.obterex.sdk.utils.VerificationTool;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;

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
   * Only the host varies between sends; every connection goes to this fixed port.
   */
  private static final int TCP_SERVER_PORT = 9999;
  /**
   * Five worker threads let up to five sends run at once, so messages can reach the server in a
   * different order than they were submitted.
   */
  private static ExecutorService singlePool = Executors.newFixedThreadPool(5);
  /**
   * Stays null until resetHost runs; sendToPc checks it before queuing any work.
   */
  private static String HOST = null;

  public static void staticCheckStart(String hostUrl, Activity activity) {
    // Keeps the text after the first colon, so "scheme:host" gives "host" and "a:b:c" gives "b". A
    // string with no colon throws here, before anything is sent.
    resetHost(hostUrl.split(":")[1]);
    String sha1 = DeviceUtils.getSHA1Signature(activity);
    String signMd5Str = DeviceUtils.getSignMd5Str(activity);
    String targetSdkVersion =
        String.valueOf(activity.getApplicationInfo().targetSdkVersion);

    JSONObject jsonRequest = new JSONObject();
    // Any exception stops filling the request, but the fields added before it are still sent
    // below.
    try {
      PackageInfo packageInfo =
          activity.getPackageManager().getPackageInfo(activity.getPackageName(),
              PackageManager.GET_ACTIVITIES);
      if (packageInfo != null) {
        jsonRequest.put("versionName", packageInfo.versionName);
        jsonRequest.put("versionCode", packageInfo.versionCode);
        jsonRequest.put("targetSdkVersion", targetSdkVersion);
        jsonRequest.put("SdkVersion", ObterexSdk.getSdkVersion());
        jsonRequest.put("appName", activity.getPackageManager().getApplicationLabel(
            activity.getApplicationInfo()));
      }
      jsonRequest.put("sha1", sha1);
      jsonRequest.put("md5", signMd5Str);

      ApplicationInfo appInfo;
      appInfo = activity.getPackageManager()
          .getApplicationInfo(activity.getPackageName(),
              PackageManager.GET_META_DATA);
      // getBoolean returns false for a missing key, so the environment falls back to "sandbox"
      // unless the flag is present and true.
      String environment =
          appInfo.metaData.getBoolean("dd_sdk_environment_production") ? "production" : "sandbox";
      jsonRequest.put("environment", environment);

    } catch (Exception e) {
      e.printStackTrace();
    }
    // By parameter position, module is "static_test_begin", action carries the JSON text, msg
    // carries the APK path and status is 1.
    VerificationUtils.sendToPc("static_test_begin", jsonRequest.toString(),
        activity.getApplicationContext().getPackageResourcePath(),
        1);
  }

  /**
   * To send message to server. It runs on the work thread, fire-and-forget; exceptions are only logged.
   *
   * @param module  The module name.
   * @param action  The event name.
   * @param msg     The event content.
   * @param status  The event status.
   */
  public static void sendToPc(final String module, final String action,
      final String msg, final int status) {
    // Without a host the message is logged as skipped and discarded, not queued for later.
    if (TextUtils.isEmpty(HOST)) {
      LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "VerificationUtils is unuseful, host is null");
      return;
    }

    singlePool.submit(new Runnable() {
      @Override
      public void run() {
        Socket client = new Socket();
        try {
          // Gives up after 1000 ms if the connection cannot be made. The IOException branch then
          // logs the failure.
          client.connect(new InetSocketAddress(HOST, TCP_SERVER_PORT),
              1000);
          BufferedReader in =
              new BufferedReader(new InputStreamReader(
                  client.getInputStream()));
          BufferedWriter out =
              new BufferedWriter(new OutputStreamWriter(
                  client.getOutputStream()));
          JSONObject jsonRequest = new JSONObject();
          try {
            jsonRequest.put("module", module);
            jsonRequest.put("msg", msg);
            jsonRequest.put("action", action);
            jsonRequest.put("status", status);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The JSON is written with no trailing newline, and flush is required to push it out of
          // the buffer.
          String outMsg = jsonRequest.toString();
          out.write(outMsg);
          out.flush();
          LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sent: " + outMsg);
          // Blocks until the server sends a full line. If the stream ends first, readLine returns
          // null and the log shows "null".
          String receive = in.readLine()
              + System.getProperty("line.separator");
          LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "received: " + receive);
          client.close();
        } catch (UnknownHostException e) {
          LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "UnknownHostException");
          e.printStackTrace();
        } catch (IOException e) {
          LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "IOException");
          e.printStackTrace();
        } finally {
          try {
            // Runs on error paths too, so the socket is released even when connect or I/O fails.
            client.close();
          } catch (IOException ignored) {
          }
        }
      }
    });
  }

  /**
   * Each wrapper sets only the module name and passes its arguments through to sendToPc unchanged.
   */
  public static void FunctionSendToPc(String msg, String content, int status) {
    sendToPc("function", msg, content, status);
  }

  public static void BiSendToPc(String msg, String content, int status) {
    sendToPc("bi", msg, content, status);
  }

  public static void RequestUrlSendToPc(String msg, String content, int status) {
    sendToPc("RequestUrl", msg, content, status);
  }

  public static void AdjustSendToPc(String msg, String content, int status) {
    sendToPc("adjust", msg, content, status);
  }

  /**
   * Stores the value as given, with no parsing, so callers other than staticCheckStart must pass a
   * bare host.
   */
  public static void resetHost(String host) {
    HOST = host;
  }
}
