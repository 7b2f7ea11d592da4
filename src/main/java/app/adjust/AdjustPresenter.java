/*
 * Connects a game's Adjust deep-link requests to ShortLinkManager2 and reports every outcome
 * through one AdjustDeepLinkDelegate. initialize should run first: it stores the deeplink base URL
 * and registers this object as payload handler. Before that, requestPayload hands the delegate an
 * empty payload without asking the manager. buildShortDynamicLink and shareToMessenger both go
 * through requestShortLink, which checks the login, builds a CGSLAdjustConfig and turns the
 * manager's answer into a ShortLinkReadyCallback call. Sharing then reports BI events and starts a
 * Messenger send intent, whose return is seen in onActivityResult. Adjust payloads from onPayload
 * are kept in a static cache, so a delegate set later still receives one.
 */
package app.adjust;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.config.CGSLAdjustConfig;
import com.caltanix.sdk.shortlink.config.ShortLinkInfo;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;

import callback.ShortLinkCallback;
import callback.ShortLinkCallback2;

import deeplink.ShortLinkManager2;
import util.strings.StringTable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustPresenter implements ShortLinkCallback2, AdjustApi {
    /**
     * Game-side receiver of every result; it may be null, and each use in this class checks for
     * that first.
     */
    private CGAdjustHelper.AdjustDeepLinkDelegate delegate;
    /**
     * Base URL from the plugin config's deeplink key; it stays empty until initialize finds one
     * and is the builder base for each short-link config.
     */
    private String deeplinkUrl = "";

    /**
     * Set by initialize whatever the config holds; requestPayload reads it to decide whether to
     * contact the manager at all.
     */
    private boolean initialized = false;

    /**
     * Static, so all presenters share it: onPayload stores the latest Adjust payload here and
     * setDelegate hands it over once, then sets it to null.
     */
    private static String payloadCache = "";

    @Override
    public void requestPayload() {
        logInfo(" start requestPayload");
        if (!initialized) {
            //未初始化直接回调payload
            if (delegate != null) {
                delegate.OnRequestPayloadCallback("", null);
            }
            return;
        }
        // Nothing is returned to the caller; the delegate only learns of a payload from onPayload
        // or from the replay in setDelegate.
        ShortLinkManager2.getInstance().getPayloadWithCache(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust);
    }

    @Override
    public void shareToMessenger(final ShortDynamicLinkBean bean) {
        logInfo(" start shareToMessenger request ");
        if (bean == null) {
            if (delegate != null) {
                delegate.OnShareToMessengerCallback(CGError.MissingRequiredParams);
            }
            return;
        }

        logInfo(" shareToMessenger bean " + bean.toJsonString());
        // Uses the deeplinkUrl stored by initialize, so an uninitialized presenter passes an empty
        // base URL to the config builder.
        requestShortLink(deeplinkUrl, bean, new ShortLinkReadyCallback() {
            @Override
            public void onShortLinkReady(String shortLink) {
                logInfo(String.format("shareToMessenger onShareToMessageSuccess bean %s,shortLink:%s", bean.toJsonString(), shortLink));

                // Takes the text after the last slash, for example a/b/ab12 gives ab12; because
                // split drops trailing empty parts, a link ending in a slash still yields the
                // segment before it.
                String token = shortLink.split("/")[shortLink.split("/").length - 1];

                // This redeem_shortLink event writes empty strings for a missing campaign, adgroup
                // or creative, while the share_shortlink event in shareToMessengerApp uses a
                // string-table value instead.
                JsonObject eventJson = new JsonObject();
                eventJson.addProperty("token", token);
                eventJson.addProperty("sender_id", ContextConstantUtils.getCurrentUser().getUid());
                eventJson.addProperty("campaign", bean.getCampaign() == null ? "" : bean.getCampaign());
                eventJson.addProperty("adgroup", bean.getAdgroup() == null ? "" : bean.getAdgroup());
                eventJson.addProperty("creative", bean.getCreative() != null ? bean.getCreative() : "");

                CGBi.getInstance().sdkInnerEventReport(
                        BiSingleEventName.redeem_shortLink.name(),
                        BiSingleEventName.redeem_shortLink,
                        eventJson.toString()
                );

                // The package name passed here is also the one the send intent is pinned to in
                // shareToMessengerApp.
                shareToMessengerApp(shortLink, "com.facebook.orca", token, delegate, bean);
            }

            @Override
            public void onShortLinkFail(CGError error) {
                logError(String.format("shareToMessenger onShareToMessageSuccess bean %s", bean.toJsonString()), error);
                if (delegate != null) {
                    delegate.OnShareToMessengerCallback(error);
                }
            }
        });
    }

    @Override
    public void setDelegate(CGAdjustHelper.AdjustDeepLinkDelegate mInstance_adjustDeeplinkDelegate) {
        this.delegate = mInstance_adjustDeeplinkDelegate;
        logInfo("setAdjustDeepLinkDelegate success");
        // Setting null clears the delegate and skips the cached-payload replay.
        if (delegate == null) {
            return;
        }

        /**
         Payload回调 优先于 第一次setDelegate 情况
         */
        if (!TextUtils.isEmpty(payloadCache)) {
            // Clearing the cache right after delivery means a second setDelegate does not get the
            // same payload again unless onPayload stores a new one.
            delegate.OnRequestPayloadCallback(payloadCache, null);
            payloadCache = null;
        }

    }

    @Override
    public void parseDelayDeeplinkPayload(Uri deeplinkUri) {
        logInfo(" start parseDelayDeeplinkPayload request ");
        // No result or error is handled here; the Uri goes to the manager as given.
        ShortLinkManager2.getInstance().parseDelayDeeplink(deeplinkUri);
    }

    @Override
    public void buildShortDynamicLink(final ShortDynamicLinkBean bean) {
        logInfo("buildShortDynamicLink start");
        if (bean == null) {
            //回调结果给游戏
            if (delegate != null) {
                // With no bean, the delegate gets a null link and MissingRequiredParams, and no
                // request is made.
                delegate.OnBuildShortLinkCallback(null, CGError.MissingRequiredParams);
            }
            logError("buildShortDynamicLink start fail，bean is null", CGError.MissingRequiredParams);
            return;
        }
        logInfo(String.format("final build params %s", bean.toJsonString()));
        requestShortLink(deeplinkUrl, bean, new ShortLinkReadyCallback() {
            @Override
            public void onShortLinkReady(String shortLink) {
                logInfo(String.format("buildShortDynamicLink onShareToMessageSuccess build shortLink %s", shortLink));

                if (delegate != null) {
                    // Success passes the link with a null error, and failure passes a null link
                    // with the error.
                    delegate.OnBuildShortLinkCallback(shortLink, null);
                }
            }

            @Override
            public void onShortLinkFail(CGError error) {
                logError(String.format("buildShortDynamicLink onShareToMessageFail build bean %s", bean.toJsonString()), error);

                if (delegate != null) {
                    delegate.OnBuildShortLinkCallback(null, error);
                }
            }
        });
    }

    /**
     * Each outcome ends in a callback method: a missing user id, a config failing isAvailable, a
     * manager error and an empty link all go to onShortLinkFail, and only a non-empty link reaches
     * onShortLinkReady.
     */
    private void requestShortLink(final String deeplinkUrl, ShortDynamicLinkBean bean, final ShortLinkReadyCallback callback) {
        logInfo("postDeeplinkAndShare start request");
        String userId = ContextConstantUtils.getCurrentUser().getUid();
        if (TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onShortLinkFail(CGError.UserNotLoggedIn);
            }

            logError("postDeeplinkAndShare User Not Logged In", CGError.UserNotLoggedIn);
            return;
        }

        CGSLAdjustConfig config = new CGSLAdjustConfig
                .AdjustConfigBuilder(deeplinkUrl)
                .setAdgroup(bean.getAdgroup())
                .setCampaign(bean.getCampaign())
                .setCreative(bean.getCreative())
                .setScene(bean.getScene())
                .setSenderId(userId)
                .setAppId(CGBi.getAppTag())
                .setDataVersion(CGBi.getDataVersion())
                .setGameId(ContextConstantUtils.getGameId())
                .setPayload(bean.getPayload())
                .build();

        StringBuilder msg = new StringBuilder();
        // isAvailable writes its reason into msg, which is attached to the error as extra so the
        // reason travels with the failure.
        if (!config.isAvailable(msg)) {
            CGError error = CGError.MissingRequiredParams;
            error.setExtra(msg.toString());
            callback.onShortLinkFail(error);
            return;
        }

        ShortLinkManager2.getInstance().requestBuildShortLink(config, new ShortLinkCallback() {
            @Override
            public void onResult(CGError error, String shortLink) {
                // A manager error is passed on unchanged and takes precedence over any link that
                // came with it.
                if (error != null) {
                    callback.onShortLinkFail(error);
                    return;
                }

                // A null or empty link that comes with no error is reported as a failure.
                if (!TextUtils.isEmpty(shortLink)) {
                    logInfo("postDeeplinkAndShare shortlink:" + shortLink);
                    if (callback != null) {
                        callback.onShortLinkReady(shortLink);
                    }
                } else if (callback != null) {
                    callback.onShortLinkFail(CGError.MissingRequiredParams);
                }
            }
        });
    }

    private void shareToMessengerApp(String shortLink, String packageName, String token, CGAdjustHelper.AdjustDeepLinkDelegate delegate, ShortDynamicLinkBean bean) {
        // When Messenger is not installed, the delegate gets AppNotInStalled and no BI event or
        // intent is produced.
        if (SystemUtil.isAppInstall(packageName)) {
            Activity gameActivity = ContextConstantUtils.getCurrentActivity();

            JsonObject eventJson = new JsonObject();
            eventJson.addProperty("token", token);
            eventJson.addProperty("sender_id", ContextConstantUtils.getCurrentUser().getUid());
            // Fallback for a missing campaign, adgroup or creative in this event, read from the
            // string table.
            String defaultValue = StringTable.get(1468);
            eventJson.addProperty("campaign", bean.getCampaign() == null ? defaultValue : bean.getCampaign());
            eventJson.addProperty("adgroup", bean.getAdgroup() == null ? defaultValue : bean.getAdgroup());
            eventJson.addProperty("creative", bean.getCreative() != null ? bean.getCreative() : defaultValue);

            // Reported before the activity starts, so the share event is logged even if starting
            // the activity then throws.
            CGBi.getInstance().sdkInnerEventReport(
                    BiSingleEventName.share_shortlink.name(),
                    BiSingleEventName.share_shortlink,
                    eventJson.toString()
            );

            logInfo("shareToMessenger success");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shortLink);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            shareIntent.setPackage("com.facebook.orca");

            try {
                // The request code must match the check in onActivityResult. A failure to start
                // reports OpenAppFailed.
                safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(gameActivity, shareIntent, ContextConstantUtils.SHARE_TO_MESSENGER_REQUEST_CODE_ADJUST);
            } catch (Exception e) {
                if (delegate != null) {
                    delegate.OnShareToMessengerCallback(CGError.OpenAppFailed);
                }
                logReport("startActivityForResult fail", null, CGError.OpenAppFailed);
            }
        } else {
            if (delegate != null) {
                delegate.OnShareToMessengerCallback(CGError.AppNotInStalled);
            }
            logReport("FailedTo isContainPackName is false,dont have messenger", null, CGError.AppNotInStalled);
        }
    }

    /**
     * Logs the call through Logger and returns without starting anything when the intent is null;
     * otherwise it calls startActivityForResult on the activity. A null activity would throw, and
     * the caller's catch turns that into OpenAppFailed.
     */
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    public boolean initialize(JSONObject pluginConfig) throws JSONException {

        logInfo(pluginConfig.toString());

        // A missing deeplink key keeps the previous deeplinkUrl, so a repeated initialize without
        // it reuses the earlier base URL.
        if (pluginConfig.has("deeplink")) {
            deeplinkUrl = pluginConfig.getString("deeplink");
        }

        if (!TextUtils.isEmpty(deeplinkUrl)) {
            // For example, a base of a.b/x gives a request URL of a.b/x/params.
            String requestUrl = deeplinkUrl + "/params";
            ShortLinkInfo shortLinkInfo = new ShortLinkInfo.ShortLinkInfoBuilder()
                    .setType(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust)
                    .setRequestUrl(requestUrl)
                    .build();
            // Registration happens only when a base URL exists; without one, initialize does not
            // register this object as payload handler.
            ShortLinkManager2.getInstance().registerPayloadHandler(shortLinkInfo, AdjustPresenter.this);
            logInfo(String.format("setDelegateMonitorPayloadWithConfig build PayloadConfig %s,payloadCache %s", shortLinkInfo.toString(), payloadCache));
        }

        // Set even when no handler was registered, and the method returns true in every case, so
        // callers cannot tell a missing deeplink from a full setup.
        initialized = true;

        return true;
    }

    @Override
    public void onPayload(CGError error, String payload, CGBuildShortLinkType type) {
        // Only the Adjust and VipMall types are handled; any other type is ignored.
        if (CGBuildShortLinkType.CGBuildShortLinkTypeAdjust == type) {

            // Cached before the delegate check so that a delegate set later can still receive it;
            // on an error, the cache holds whatever payload came with it.
            payloadCache = payload;

            if (delegate == null) {
                return;
            }

            // An error takes precedence over the payload: the delegate gets null together with the
            // error.
            if (error != null) {
                logReport("Adjust OnPayLoadResult payload fail", null, error);
                delegate.OnRequestPayloadCallback(null, error);
                return;
            }

            logInfo("Adjust OnPayLoadResult payload" + payload);

            delegate.OnRequestPayloadCallback(payload, null);
        }

        if (CGBuildShortLinkType.CGBuildShortLinkTypeVipMall == type) {

            // 记录payload到VipMall manager里面
            if (!TextUtils.isEmpty(payload)) {
                // Finds the VipMall manager by class name through reflection and passes the
                // payload to its setVipMallPayload(String); VipMall payloads never reach the
                // Adjust delegate or the cache.
                ReflectionUtils.invokeInstanceMethod(
                        "com.caltanix.sdk.account.vipmall.CGVipMallManager",
                        "setVipMallPayload",
                        new Class[]{String.class},
                        new Object[]{payload}
                );

                logInfo("Adjust CGBuildShortLinkTypeVipMall payload" + payload);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("CGAdjustInnerPeresenter", "requestCode" + requestCode + "resultCode" + resultCode);
        // Any result for that code is reported as success with a null error, whatever resultCode
        // is.
        if (requestCode == ContextConstantUtils.SHARE_TO_MESSENGER_REQUEST_CODE_ADJUST) {
            logInfo("OnShareToMessengerCallback type is unknown");
            if (delegate != null) {
                delegate.OnShareToMessengerCallback(null);
            }
        }
    }

    /**
     * Both helpers route to logReport with no extra; logError differs only in passing the error,
     * which raises the level.
     */
    private void logInfo(String pMsg) {
        logReport(pMsg, null, null);
    }

    private void logError(String pMsg, CGError error) {
        logReport(pMsg, null, error);
    }

    /**
     * Every entry is a rum-type log with a fixed prefix. A non-null error adds its JSON to the
     * message, switches the level from d to e and sets the error code. All callers in this class
     * pass null for pExtra, so eventParams is never set from here.
     */
    private void logReport(String pMsg, String pExtra, CGError error) {
        pMsg = "[adjust_deeplink-QA]" + pMsg;

        CGLog.LogLevel targetLevel = CGLog.LogLevel.d;
        CGNormalReportLog.Builder normalBuilder = new CGNormalReportLog.Builder("CGAdjustInnerPeresenter", CGBaseLogBean.ADJUST_MODULE)
                .logType(CGLog.LogType.rum);
        if (error != null) {
            pMsg += ", error:" + error.toJsonString();
            targetLevel = CGLog.LogLevel.e;
            normalBuilder.errorCode(error.getErrCode());
        }

        if (!TextUtils.isEmpty(pExtra)) {
            normalBuilder.eventParams(pExtra);
        }

        normalBuilder.logLevel(targetLevel).logs(pMsg);
        LogUtil.terminal(normalBuilder.build());
    }

    /**
     * Result channel between requestShortLink and its two callers, each of which maps these
     * methods onto its own delegate callback.
     */
    interface ShortLinkReadyCallback {
        void onShortLinkReady(String shortLink);

        void onShortLinkFail(CGError error);
    }
}
