/*
 * Does the work behind CGDynamiclinkHelper: initialize stores link settings, and both
 * buildShortDynamicLink and shareToMessenger go through buildShortLink. That method checks for a
 * logged-in user, builds and validates a CGSLFirebaseConfig and asks ShortLinkManager2 for a short
 * link, reporting through the internal LinkCallback. Sharing then opens Messenger with the link,
 * and the later activity result is reported as unknown. Payloads arrive through onPayload once
 * setDelegate has registered this object with ShortLinkManager2; the latest one is kept in a
 * static field so a delegate set later still receives it.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.config.CGSLFirebaseConfig;
import com.caltanix.sdk.shortlink.config.ShortLinkInfo;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.safedk.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import callback.ShortLinkCallback;
import callback.ShortLinkCallback2;
import deeplink.ShortLinkManager2;

public class DynamicLinkPresenter implements ShortLinkCallback2, DynamicLinkPresenterApi {

    /**
     * Optional settings filled by initialize; these three default to empty strings, while domain
     * and baseLink stay null until a config supplies them.
     */
    private String bundleId = "";
    private String appStoreId = "";
    private String domain;
    private String baseLink;
    private CGDynamiclinkHelper.Delegate delegate;
    private String deepLink = "";
    /**
     * Static, so the latest Firebase payload outlives this instance and is replayed by setDelegate
     * when non-empty.
     */
    private static String lastPayload = "";
    /**
     * Set by initialize; until then requestPayload does not ask ShortLinkManager2.
     */
    private boolean initialized = false;

    /**
     * Bridges buildShortLink to its two callers, which map the outcome onto different Delegate
     * methods.
     */
    interface LinkCallback {
        void onSuccess(String url);
        void onFailure(CGError error);
    }

    protected DynamicLinkPresenter() { }

    /**
     * Appends the URL-encoded payload as a query parameter, e.g. baseLink B with payload "a b&c"
     * gives B/?payload=a+b%26c; an empty or null payload returns baseLink alone. baseLink must be
     * non-null, which buildShortDynamicLink checks before calling.
     */
    private String buildPayloadLink(String payload) {
        StringBuilder linkBuilder = new StringBuilder(baseLink);

        if (!TextUtils.isEmpty(payload)) {
            linkBuilder.append("/?");
            linkBuilder.append("payload=");
            try {
                linkBuilder.append(URLEncoder.encode(payload, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return linkBuilder.toString();
    }

    /**
     * Every early return reports through callback, so callers learn the outcome only there.
     */
    private void buildShortLink(final String payload, final String domain, final String appstoreid, String baseLink, String deepLink,
                                final String bundleid, final LinkCallback callback) {

        final String uid = ContextConstantUtils.getCurrentUser().getUid();
        // No request is made without a user id, because the config's sender id comes from it.
        if (uid == null) {
            if (callback != null) {
                callback.onFailure(CGError.UserNotLoggedIn);
            }
            return;
        }

        // Mixes the initialize settings with the current activity's package name and the BI and
        // game identifiers; a null payload becomes an empty string.
        CGSLFirebaseConfig config = new CGSLFirebaseConfig.FirebaseConfigBuilder(deepLink)
                .setAndroidPackageName(ContextConstantUtils.getCurrentActivity().getPackageName())
                .setAppleAppStoreId(appstoreid)
                .setBaseLink(baseLink)
                .setIosBundleId(bundleid)
                .setSenderId(uid)
                .setDomain(domain)
                .setAppId(CGBi.getAppTag())
                .setDataVersion(CGBi.getDataVersion())
                .setGameId(ContextConstantUtils.getGameId())
                .setPayload(TextUtils.isEmpty(payload) ? "" : payload)
                .build();

        StringBuilder errorBuilder = new StringBuilder();
        // isAvailable writes its reasons into errorBuilder, and that text travels as the error's
        // extra.
        boolean valid = config.isAvailable(errorBuilder);
        if (!valid) {
            CGError error = CGError.DynamicLinkBuildFail;
            error.setExtra(errorBuilder.toString());
            callback.onFailure(error);
            return;
        }

        ShortLinkManager2.getInstance().requestBuildShortLink(config, new ShortLinkCallback() {
            @Override
            public void onResult(CGError error, String result) {
                // A reported error wins over any result.
                if (error != null) {
                    callback.onFailure(error);
                    return;
                }
                // An empty result with no error is reported as a failure.
                if (!TextUtils.isEmpty(result)) {
                    LogUtil.terminal(
                        new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, CGBaseLogBean.SHARE_MODULE)
                            .module(CGBaseLogBean.FIREBASE_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("postDeeplinkAndShare")
                            .eTag("postDeeplinkAndShare")
                            .eventParams("postDeeplinkAndShare")
                            .currentState("success")
                            .logs("shortlink:" + result)
                            .build());
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                } else if (callback != null) {
                    callback.onFailure(CGError.DynamicLinkBuildFail);
                }
            }
        });
    }

    /**
     * 打开facebook messenger
     */
    private void openMessenger(String msgContent,
                               String packageName, String token,
                               CGDynamiclinkHelper.Delegate delegate) {

        //验证是否已安装facebook app
        if (!SystemUtil.isAppInstall(packageName)) {
            // A missing app ends the share here with AppNotInStalled and no BI event.
            if (delegate != null) {
                delegate.onShareToMessengerFail(CGError.AppNotInStalled);
            }
            LogUtil.terminal(
                new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, CGBaseLogBean.SHARE_MODULE)
                    .module(CGBaseLogBean.FIREBASE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("shareToMessenger")
                    .eTag("shareToMessenger")
                    .eventParams("shareToMessenger")
                    .currentState("fail")
                    .logs("FailedTo isContainPackName is false,dont have messenger")
                    .build());
            return;
        }

        // If this is null the start call throws, and the catch below reports OpenAppFailed.
        Activity mainActivity = ContextConstantUtils.getCurrentActivity();

        // BI Track
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("sender_id", ContextConstantUtils.getCurrentUser().getUid());
        CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.share_shortlink, params);

        LogUtil.terminal(
            new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, CGBaseLogBean.SHARE_MODULE)
                .module(CGBaseLogBean.FIREBASE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .methodName("shareToMessenger")
                .eTag("shareToMessenger")
                .eventParams("shareToMessenger")
                .currentState("success")
                .logs("shareToMessenger success")
                .build());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, msgContent);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package is fixed here; the only caller passes the same package to the install check
        // above.
        intent.setPackage("com.facebook.orca");
        // The request code must match the check in onActivityResult. A launch that throws is
        // reported to the delegate as OpenAppFailed.
        try {
            safeStartActivityForResult(mainActivity, intent, ContextConstantUtils.SHARE_TO_MESSENGER_REQUEST_CODE);
        } catch (Exception e) {
            if (delegate != null) {
                delegate.onShareToMessengerFail(CGError.OpenAppFailed);
            }
            LogUtil.terminal(
                new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, CGBaseLogBean.SHARE_MODULE)
                    .module(CGBaseLogBean.FIREBASE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("shareToMessenger")
                    .eTag("shareToMessenger")
                    .eventParams("shareToMessenger")
                    .currentState("fail")
                    .logs("FailedTo startActivityForResult :" + e.getMessage())
                    .build());
        }
    }

    // Logs the call through SafeDK and skips a null intent
    public static void safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        // Any exception here propagates to the caller; openMessenger turns it into OpenAppFailed.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setDelegate(CGDynamiclinkHelper.Delegate delegate) {
        this.delegate = delegate;

        // Registers on every call, making onPayload the receiver of Firebase payloads.
        ShortLinkInfo shortLinkInfo = new ShortLinkInfo.ShortLinkInfoBuilder().setType(CGBuildShortLinkType.CGBuildShortLinkTypeFirebase).build();
        ShortLinkManager2.getInstance().registerPayloadHandler(shortLinkInfo, this);

        // Replays a payload that arrived before the delegate was set; an empty cache is not
        // replayed.
        if (delegate != null && !TextUtils.isEmpty(lastPayload)) {
            delegate.onRequestPayloadSuccess(lastPayload);
        }
    }

    @Override
    public void shareToMessenger(String payload) {
        buildShortLink(payload, domain, appStoreId, baseLink, deepLink, bundleId, new LinkCallback() {
            @Override
            public void onSuccess(String url) {
                // The token is the last path segment: a link ending in /xYz gives xYz; split drops
                // trailing empty strings, so a trailing slash yields the segment before it.
                String[] urls = url.split("/");
                String token = urls[urls.length - 1];
                // BI Track
                HashMap<String, Object> params = new HashMap<>();
                params.put("token", token);
                params.put("sender_id", ContextConstantUtils.getCurrentUser().getUid());
                // Sent before the install check, so it goes out even when Messenger is missing;
                // openMessenger adds share_shortlink only when the app is installed.
                CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.redeem_shortLink, params);
                // The whole short link becomes the shared text.
                openMessenger(url, "com.facebook.orca", token, delegate);
            }

            @Override
            public void onFailure(CGError error) {
                if (delegate != null) {
                    delegate.onShareToMessengerFail(error);
                }
            }
        });
    }

    @Override
    public void buildShortDynamicLink(String payload) {
        // Both settings must be non-empty, otherwise the delegate gets DynamicLinkBuildFail at
        // once and no request is made.
        if (!TextUtils.isEmpty(baseLink) && !TextUtils.isEmpty(domain)) {
            // Feeds only the log line below; buildShortLink receives the raw payload and settings.
            String link = buildPayloadLink(payload);

            LogUtil.terminal(
                new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, "")
                    .methodName("buildShortDynamicLink")
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format("final build params domain: %s, link: %s, bundleId: %s, appstoreid: %s", domain, link, bundleId, appStoreId))
                    .build());

            buildShortLink(payload, domain, appStoreId, baseLink, deepLink, bundleId, new LinkCallback() {
                @Override
                public void onSuccess(String url) {
                    if (delegate != null) {
                        delegate.onBuildShortLinkSuccess(url);
                    }
                }

                @Override
                public void onFailure(CGError error) {
                    if (delegate != null) {
                        delegate.onBuildShortLinkFail(error);
                    }
                }
            });
        } else {
            if (delegate != null) {
                delegate.onBuildShortLinkFail(CGError.DynamicLinkBuildFail);
            }

            LogUtil.terminal(
                new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG,"")
                    .methodName("buildShortDynamicLink")
                    .logLevel(CGLog.LogLevel.e)
                    .logs("baseUrl or domain is null ")
                    .build());
        }
    }

    @Override
    public void requestPayload(boolean isActive) {
        LogUtil.terminal(
            new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, CGBaseLogBean.FIREBASE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("start_requestPayload")
                .logs(" start requestPayload isActive " + isActive)
                .build());

        // Before initialize an active request is answered as success with an empty payload, and an
        // inactive one gets no callback.
        if (!initialized) {
            if (delegate != null && isActive) {
                delegate.onRequestPayloadSuccess("");
            }
            return;
        }

        // The result comes back through onPayload.
        ShortLinkManager2.getInstance().getPayloadWithCache(CGBuildShortLinkType.CGBuildShortLinkTypeFirebase);
    }

    @Override
    public boolean initialize(JSONObject config) throws JSONException {
        // Each key is optional and a missing key keeps the current value, so even an empty config
        // marks the presenter initialized and returns true.
        if (config.has("domain"))
            domain = config.getString("domain");
        if (config.has("baselink"))
            baseLink = config.getString("baselink");
        if (config.has("ios_bundle_id"))
            bundleId = config.getString("ios_bundle_id");
        if (config.has("app_store_id"))
            appStoreId = config.getString("app_store_id");
        if (config.has("deeplink"))
            deepLink = config.getString("deeplink");

        initialized = true;

        return  true;
    }

    /**
     * firebase获取payload回调
     *
     * @param error
     * @param payload
     */
    @Override
    public void onPayload(CGError error, String payload, CGBuildShortLinkType type) {
        // Payloads of other link types are ignored.
        if (CGBuildShortLinkType.CGBuildShortLinkTypeFirebase == type) {
            // Cached before the delegate check and even on error, so a later setDelegate can still
            // replay it.
            DynamicLinkPresenter.lastPayload = payload;

            if (delegate == null)
                return;
            if (error != null) {
                delegate.onRequestPayloadFail(error);
            } else {
                delegate.onRequestPayloadSuccess(payload);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(CGDynamiclinkHelper.LOG_TAG, "requestCode" + requestCode + "resultCode" + resultCode);
        // Only the request code is checked; resultCode and data are ignored, so every return from
        // Messenger is reported as unknown.
        if (requestCode == ContextConstantUtils.SHARE_TO_MESSENGER_REQUEST_CODE) {
            if (delegate != null) {
                delegate.onShareToMessengerUnknow();
            }
        }
    }
}
