/*
 * Runs the web-shop login and open flows from one shared instance. initShortLink stores endpoint
 * settings through saveConfig and then requests a short link whose payload comes back in
 * onPayLoadResult. That payload, or a scanned QR code, sets sessionId. authorizeUserWithParam then
 * sends the logged-in user to the authorize endpoint, and cancelAuthorizeUser reports a cancel
 * status for that session. openWebShop creates a session on the server and opens its returned
 * link. The config fields, sessionId and two busy flags are shared by all these paths, and the
 * flags turn away a second call while a request is pending.
 */
package com.caltanix.sdk.account.webshop;

import a1.b2.StringTable;

import accredit.AccreditCallback;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.AccountErrors;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.PassportRequests;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.config.ShortLinkInfo;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.zxing.ScanResult;
import com.caltanix.sdk.zxing.client.android.QRCodeScanner;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import linkcallback.ShortLinkCallback2;
import deeplink.ShortLinkManager2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the short-link callback so that onPayLoadResult receives the payload requested in
 * initShortLink.
 */
public class CGWebShopManager implements ShortLinkCallback2 {

    // Constants
    private static final String TAG = "CGWebShopManager";

    /**
     * Pending web-shop session. It is set by a scanned QR code or a short-link payload, must be
     * non-empty for authorizing or cancelling, and is reset to null once an authorize request
     * finishes, whether it succeeds or fails.
     */
    private String sessionId = null;

    /**
     * Session status codes sent to the status endpoint as the decimal string of value, e.g.
     * SCANNED is sent as "1" and CANCELED as "3".
     */
    public enum AuthorizationStatus {
        GENERATED(0),
        SCANNED(1),
        EXPIRED(2),
        CANCELED(3),
        AUTHORIZED_SUCCESS(4),
        AUTHORIZED_FAILED(5);

        private final int value;

        AuthorizationStatus(final int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches the constants one by one; any number outside 0 to 5 throws
         * IllegalArgumentException instead of returning null.
         */
        public static AuthorizationStatus fromValue(final int value) {
            for (final AuthorizationStatus status : AuthorizationStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Invalid status value: " + value);
        }
    }

    // Functional methods

    private CGWebShopManager() {
        // Config fields start as empty strings, so isConfigured is false and every URL getter
        // returns an empty string until saveConfig runs.
        domain = "";
        fpidPath = "";
        statusPath = "";
        createSessionPath = "";
        updateFpidInfoPath = "";
        deeplink = "";
    }

    /**
     * The instance is created once, when SingletonHolder is first loaded, which happens on the
     * first call here.
     */
    public static CGWebShopManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs on the UI thread, as requestQRCodeScan arranges. Without the CAMERA permission it
     * reports the missing-permission error and does not create or show the scanner.
     */
    private void openQRCodeScanner(final AccreditCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG,
                CGBaseLogBean.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start openQRCodeScannerDialog")
                .build());

        final boolean checkPermission = PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(), Manifest.permission.CAMERA);
        if (!checkPermission) {
            callback.callbackWithError(AccountErrors.cameraPermissionMissing());
            return;
        }
        // The scanner and its result callback are built once and reused on later calls. Results
        // go to the callback of the latest request.
        scanResultCallback = callback;
        if (scanner == null) {
            scanner = new QRCodeScanner(ContextConstantUtils.getCurrentActivity());
            scanner.setScanCallback(new QRCodeScanner.ScanCallback() {
                @Override
                public void onScanResult(final ScanResult scanResult, final Bitmap compressedBitmap, final float scaleFactor) {
                    // Reads the field at result time instead of capturing a callback, so the
                    // listener built on the first call still answers the newest requester.
                    final AccreditCallback callback = scanResultCallback;
                    if (scanResult == null) {
                        callback.callbackWithError(AccountErrors.notWebShopQrCode());
                        return;
                    }
                    final String dealDecode = scanResult.getText();
                     LogUtil.terminal(new CGNormalReportLog.Builder(TAG,
                            CGBaseLogBean.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("openQRCodeScannerDialog dealDecode:" + dealDecode)
                            .build());
                    if (TextUtils.isEmpty(dealDecode)) {
                        callback.callbackWithError(AccountErrors.notWebShopQrCode());
                        return;
                    }
                    try {
                        // Expected content is Base64 text that decodes to a JSON object carrying
                        // "action" and "session" keys. A decode or parse failure, or a missing key
                        // (get returns null, so getAsString throws), lands in the catch below as a
                        // not-a-web-shop-code error.
                        final byte[] base64Decode = EncryptionUtils.base64Decode(dealDecode);
                        final String decodeString = new String(base64Decode);
                        final JsonElement result_json_element = JsonParser.parseString(decodeString);
                        if (!result_json_element.isJsonObject()) {
                            callback.callbackWithError(AccountErrors.notWebShopQrCode());
                            return;
                        }
                        final JsonObject result_json_object = result_json_element.getAsJsonObject();
                        final String action = result_json_object.get("action").getAsString();
                        // Only this action is accepted. The session is stored before the status
                        // update, so it stays available to authorizeUserWithParam even if that
                        // update fails.
                        if ("webshop_cn_login".equals(action)) {
                            sessionId = result_json_object.get("session").getAsString();
                            // Tells the server the code was scanned. A null error passed to
                            // callbackWithError is how this class reports success.
                            updateSessionStatus(sessionId,
                                    String.valueOf(AuthorizationStatus.SCANNED.getValue()),
                                    new PassportRequests.PassportCallback() {
                                        @Override
                                        public void onSuccess(final JSONObject data) {
                                            callback.callbackWithError(null);
                                        }

                                        @Override
                                        public void onError(final CGError error) {
                                            callback.callbackWithError(error);
                                        }
                                    });
                        } else {
                            callback.callbackWithError(AccountErrors.notWebShopQrCode());
                        }
                    } catch (Exception e) {
                        callback.callbackWithError(AccountErrors.notWebShopQrCode());
                    }
                }

                @Override
                public void cancel() {
                    // Closing the scanner without a result reports a scan-cancelled error to the
                    // latest requester.
                    final AccreditCallback callback = scanResultCallback;
                    callback.callbackWithError(AccountErrors.cancelQrScan());
                }
            });
        }
        // A scanner already on screen is not shown again, but the new callback set above still
        // replaces the earlier one.
        if (scanner != null && !scanner.isShowing()) {
            scanner.show();
        }
    }

    /**
     * optString returns an empty string for a missing key, so an absent entry leaves isConfigured
     * false. A null config keeps all previous values.
     */
    private void saveConfig(final JSONObject config) {
        if (config == null) {
            return;
        }

        domain = config.optString(domainKey);
        fpidPath = config.optString(fpidPathKey);
        statusPath = config.optString(statusPathKey);
        createSessionPath = config.optString(createSessionPathKey);
        updateFpidInfoPath = config.optString("mobile_webshop_update_fpid_info_path");

        // Only the domain, the create-session path and the update path are stored through
        // setNormalKV; the other paths and the deeplink are kept only in these fields.
        ContextConstantUtils.setNormalKV(domainKey, domain);
        ContextConstantUtils.setNormalKV(createSessionPathKey, createSessionPath);
        ContextConstantUtils.setNormalKV("mobile_webshop_update_fpid_info_path", updateFpidInfoPath);

        //get link info
        deeplink = config.optString(deeplinkKey, "");
    }

    /**
     * Sends the session id, the status code string and the game id to domain + statusPath, and
     * passes the outcome straight to the given callback.
     */
    private void updateSessionStatus(final String sessionId,
                                     final String status,
                                     final PassportRequests.PassportCallback callback) {
        final HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("session_id", sessionId);
        paramMap.put("status", status);
        paramMap.put("game_id", ContextConstantUtils.getGameId());

        PassportRequests.sendRequestToUrl(paramMap, getStatusUrl(), callback);
    }

    /**
     * Same as authorizeUserWithParam with no extra data, which goes out as an empty sdk_data
     * value.
     */
    public void authorizeUser(final AccreditCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG,
                CGBaseLogBean.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start authorizeUser:")
                .build());
        authorizeUserWithParam(null, callback);
    }

    /**
     * Binds the logged-in user to the pending session. The checks run in order: session present,
     * config complete, user logged in, no authorization running. The first check that fails
     * reports its error, and nothing is sent.
     */
    public void authorizeUserWithParam(final String sdkData,
                                       final AccreditCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG,
                CGBaseLogBean.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start authorizeUserWithParam:" + sdkData)
                .build());

        if (TextUtils.isEmpty(sessionId)) {
            callback.callbackWithError(AccountErrors.missingVipMallSession());
            return;
        }

        if (!isConfigured()) {
            callback.callbackWithError(CGError.CGUnConfiguredFPCS);
            return;
        }

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            callback.callbackWithError(CGError.UserNotLoggedIn);
            return;
        }

        // authorizing is cleared only in the request callbacks, so a call made before the reply
        // arrives gets CGFunctionExecuting.
        if (authorizing.get()) {
            callback.callbackWithError(CGError.CGFunctionExecuting);
            return;
        }
        authorizing.set(true);

        final HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("session_id", sessionId);
        paramMap.put("fpid", ContextConstantUtils.getUserId());
        paramMap.put("game_id", ContextConstantUtils.getGameId());
        paramMap.put("sdk_data", sdkData == null ? "" : sdkData);
        // Outside China a country code is added. The stored billing country comes first, and the
        // device locale is the fallback, e.g. a device set to en_US gives "US".
        if (!ContextConstantUtils.IS_CHINA) {
            String countryCode = (String) ContextConstantUtils.getNormalKV("country_code_billing");
            if (TextUtils.isEmpty(countryCode)) {
                final Locale locale = Locale.getDefault();
                countryCode = locale.getCountry();
            }
            paramMap.put("country_code", countryCode);
        }

        PassportRequests.sendRequestToUrl(paramMap, getAuthorizeUrl(), new PassportRequests.PassportCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The session is used once: it is dropped on success and on failure alike, so a
                // retry needs a new scan or a new short link.
                sessionId = null;
                authorizing.set(false);
                callback.callbackWithError(null);
            }

            @Override
            public void onError(CGError error) {
                sessionId = null;
                authorizing.set(false);
                callback.callbackWithError(error);
            }
        });
    }

    /**
     * Reports CANCELED (3) for the pending session. Unlike authorizing, it keeps sessionId and
     * does not check login, config or the authorizing flag.
     */
    public void cancelAuthorizeUser(final AccreditCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG,
                CGBaseLogBean.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start cancelAuthorizeUser:" + sessionId)
                .build());

        if (TextUtils.isEmpty(sessionId)) {
            callback.callbackWithError(AccountErrors.missingVipMallSession());
            return;
        }

        updateSessionStatus(sessionId, String.valueOf(AuthorizationStatus.CANCELED.getValue()), new PassportRequests.PassportCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.callbackWithError(null);
            }

            @Override
            public void onError(CGError error) {
                callback.callbackWithError(error);
            }
        });
    }

    /**
     * Domain and path are joined with no separator added, so one of them must supply the slash,
     * e.g. domain "a" and path "/b" give "a/b".
     */
    public String getCreateSessionUrl() {
        return domain + createSessionPath;
    }

    public String getAuthorizeUrl() {
        return domain + fpidPath;
    }

    public String getStatusUrl() {
        return domain + statusPath;
    }

    /**
     * Needs the domain, both session paths and the deeplink. createSessionPath is not part of this
     * check; openWebShop tests it on its own.
     */
    public boolean isConfigured() {
        return !TextUtils.isEmpty(domain)
                && !TextUtils.isEmpty(fpidPath)
                && !TextUtils.isEmpty(statusPath)
                && !TextUtils.isEmpty(deeplink);
    }

    // WebShopOpenListener

    public interface WebShopOpenListener {
        /**
         * Receives null on success, or otherwise the error that stopped the open.
         */
        void onOpenWebshopResult(CGError error);
    }

    /**
     * Moves to the UI thread because the scanner is shown as on-screen UI. The callback is
     * answered later, from the scanner or request callbacks.
     */
    public void requestQRCodeScan(final AccreditCallback callback) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openQRCodeScanner(callback);
            }
        });
    }

    /**
     * Lets the system pick a handler for the URL through ACTION_VIEW. The start is queued on the
     * UI thread and has not happened when this method returns.
     */
    public void openUrl(final String url, final Activity activity) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri data = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, data);
                startActivityWithLog(activity, intent);
            }
        });
    }

    // Logs the call through SafeDK before starting the activity
    private static void startActivityWithLog(final Activity activity, final Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored. The activity must be non-null; openWebShop checks this before
        // calling openUrl.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Creates a session on the server and opens its jump_link. A null listener makes the call do
     * nothing, since every result goes through it. It needs the domain and create-session path, a
     * logged-in user, and no open already running.
     */
    public void openWebShop(final String sdkData, final WebShopOpenListener listener) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG,
                CGBaseLogBean.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("WEBSHOP-Func openWebShop:" + sdkData)
                .build());
        if (listener == null) {
            return;
        }

        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(createSessionPath)) {
            listener.onOpenWebshopResult(CGError.OpenWebShopConfigError);
            return;
        }

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            listener.onOpenWebshopResult(CGError.UserNotLoggedIn);
            return;
        }

        if (opening.get()) {
            listener.onOpenWebshopResult(CGError.CGFunctionExecuting);
            return;
        }
        opening.set(true);

        final HashMap<String, String> paramMap = new HashMap<>();
        // The user id goes under a key taken from the shared string table.
        paramMap.put(StringTable.d4(1351), ContextConstantUtils.getUserId());
        paramMap.put("game_id", ContextConstantUtils.getGameId());

        // Unlike authorizeUserWithParam, the country code is sent in every region, with the same
        // billing-then-locale fallback.
        String countryCode = (String) ContextConstantUtils.getNormalKV("country_code_billing");
        if (TextUtils.isEmpty(countryCode)) {
            final Locale locale = Locale.getDefault();
            countryCode = locale.getCountry();
        }
        paramMap.put("country_code", countryCode);
        paramMap.put("sdk_data", sdkData == null ? "" : sdkData);

        PassportRequests.sendRequestToUrl(paramMap, getCreateSessionUrl(), new PassportRequests.PassportCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The flag is cleared before any result is reported, so the listener can start
                // another open right away.
                opening.set(false);

                final Activity activity = ContextConstantUtils.getCurrentActivity();
                final String url = data.optString("jump_link");
                // A reply without jump_link, or no current activity, ends as OpenWebShopUrlIsNull
                // even though the server already created the session.
                if (activity == null || TextUtils.isEmpty(url)) {
                    listener.onOpenWebshopResult(CGError.OpenWebShopUrlIsNull);
                    return;
                }
                openUrl(url, activity);

                // Success is reported right away; openUrl has only queued the launch at this
                // point.
                listener.onOpenWebshopResult(null);
            }

            @Override
            public void onError(CGError error) {
                opening.set(false);
                listener.onOpenWebshopResult(error);
            }
        });
    }

    /**
     * Entry point for configuration. The parameter named deeplink is the whole config object,
     * while this.deeplink is the address read from it. The short link is requested only when
     * isConfigured holds, with this object receiving the payload.
     */
    public void initShortLink(final JSONObject deeplink,
                              final CGBuildShortLinkType buildShortLinkType) {
        saveConfig(deeplink);

        if (isConfigured()) {
            final ShortLinkInfo shortLinkInfo = new ShortLinkInfo.ShortLinkInfoBuilder()
                    .setType(buildShortLinkType)
                    .setRequestUrl(this.deeplink)
                    .build();
            ShortLinkManager2.getInstance().requestShortLink(shortLinkInfo, this);
        }
    }

    /**
     * Receives the raw payload delivered through the short link.
     */
    public interface AuthorizationPayloadListener {
        void onReceiveAuthorizationWithPayload(String payload);
    }
    private AuthorizationPayloadListener payloadListener;

    @Override
    public void onPayLoadResult(CGError error, String data, final CGBuildShortLinkType type) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            final String session = jsonObject.optString("session");
            // An empty or missing session leaves any earlier sessionId in place.
            if (!TextUtils.isEmpty(session)) {
                sessionId = session;
            }

            if (!TextUtils.isEmpty(session) && linkListener != null) {
                linkListener.onReceiveNeedAuthorizationLink();
            }

            if (payloadListener != null) {
                payloadListener.onReceiveAuthorizationWithPayload(data);
            }

            LogUtil.terminal(new CGNormalReportLog.Builder(TAG,
                    CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("CGWebShopManager OnPayLoadResult session:" + sessionId)
                    .build());
        } catch (JSONException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG,
                    CGBaseLogBean.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("setVipMallPayload")
                    .logs("setVipMallPayload:" + e.getMessage())
                    .build());
        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and null removes it.
     */
    public void setAuthorizationPayloadListener(final AuthorizationPayloadListener listener) {
        this.payloadListener = listener;
    }

    @Deprecated
    public interface AuthorizationLinkListener {
        @Deprecated
        void onReceiveNeedAuthorizationLink();
    }
    private AuthorizationLinkListener linkListener;

    @Deprecated
    public void setAuthorizationLinkListener(final AuthorizationLinkListener listener) {
        this.linkListener = listener;
    }

    private static class SingletonHolder {
        private static final CGWebShopManager INSTANCE = new CGWebShopManager();
    }

    // keys for storing info
    private final String domainKey = "mobile_webshop_domain";
    /**
     * Config keys read by saveConfig. The domain and create-session keys also name the stored
     * copies in setNormalKV.
     */
    private final String fpidPathKey = "mobile_webshop_set_session_fpid_path";
    private final String statusPathKey = "mobile_webshop_set_session_status_path";
    private final String createSessionPathKey = "mobile_webshop_create_session_path";
    private final String deeplinkKey = "deeplink";

    /**
     * Endpoint parts filled by saveConfig; they stay empty strings until then.
     */
    private String domain;
    private String fpidPath;
    private String statusPath;
    private String createSessionPath;
    private String updateFpidInfoPath;

    //deeplink地址
    private String deeplink;

    /**
     * Created on the first scan request and reused by every later one.
     */
    private QRCodeScanner scanner;

    /**
     * Callback of the latest scan request.
     */
    private AccreditCallback scanResultCallback;

    /**
     * Set before the authorize request is sent and cleared in both of its callbacks.
     */
    private AtomicBoolean authorizing = new AtomicBoolean(false);
    /**
     * The same busy flag for openWebShop's create-session request.
     */
    private AtomicBoolean opening = new AtomicBoolean(false);
 }
