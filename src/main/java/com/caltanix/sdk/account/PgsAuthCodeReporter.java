/*
 * Uploads the Google Play Games auth code for the PGS player bound to an account to the passport
 * service. reportPgsAuthCode reads fpid and the bound player id from the account info. It skips if
 * a successful upload for that pair was stored less than 72 hours ago, and otherwise asks
 * CGDataControl.loginSocial for the signed-in player's uid and auth code. Only a matching uid
 * leads to uploadPgsAuthCode, and only upload success writes the timestamp under a per-pair key in
 * LocalStorageUtils.
 */
package com.caltanix.sdk.account;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class PgsAuthCodeReporter {

    private static final String TAG = "PgsAuthCodeReporter";
    private static final String ACTION = "report_user_extra_social";
    private static final String PGS_SOCIAL_TYPE = "google-pgs";
    private static final String METHOD = "report_user_extra_social";
    private static final String PLATFORM = "android";
    private static final String PREFIX_KEY = "CG_pgs_report";
    private static final String PGS_PLATFORM_ID_PREFIX = "google-pgs:";
    /**
     * 72 hours is 259,200,000 ms, the bound isWithinWindow compares elapsed time against.
     */
    private static final long REPORT_WINDOW_MS = TimeUnit.HOURS.toMillis(72);

    private static final String FIELD_OS = "os";
    private static final String FIELD_GAME_ID = "game_id";
    private static final String FIELD_FPID = "fpid";
    private static final String FIELD_PLAYER_ID = "player_id";
    private static final String FIELD_AUTH_CODE = "auth_code";
    private static final String FIELD_SOCIAL_TYPE = "social_type";

    /**
     * logInfo writes a rum-typed debug record and logDebug a plain debug record; both format the
     * text as "state=..., detail=...".
     */
    static void logInfo(String step, String description) {
        logInfoEvent(step, description);
    }

    static void logDebug(String step, String description) {
        logDebugEvent(step, description);
    }

    /**
     * For fpid "123" and player "p9" the key is "CG_pgs_report:123:p9", so each account and player
     * pair keeps its own timestamp.
     */
    private static String buildReportKey(String fpid, String playerId) {
        return PREFIX_KEY + ":" + fpid + ":" + playerId;
    }

    /**
     * The "method" entry reuses the same string as ACTION, and os and social_type are fixed
     * values.
     */
    static Map<String, String> buildUploadParams(String gameId, String fpid, String playerId, String authCode) {
        Map<String, String> params = new HashMap<>();
        params.put("method", METHOD);
        params.put(FIELD_OS, PLATFORM);
        params.put(FIELD_GAME_ID, gameId);
        params.put(FIELD_FPID, fpid);
        params.put(FIELD_PLAYER_ID, playerId);
        params.put(FIELD_AUTH_CODE, authCode);
        params.put(FIELD_SOCIAL_TYPE, PGS_SOCIAL_TYPE);
        return params;
    }

    /**
     * Takes the first non-empty social_id under a google-pgs object in social_detail, then falls
     * back to platform_ids. It returns "" rather than null when neither yields an id, and callers
     * test for that with TextUtils.isEmpty.
     */
    static String extractPgsPlayerId(JSONObject accountInfo) {
        JSONArray socialDetails = accountInfo.optJSONArray("social_detail");
        if (socialDetails != null) {
            for (int i = 0; i < socialDetails.length(); i++) {
                JSONObject socialProfile = socialDetails.optJSONObject(i);
                if (socialProfile == null) {
                    continue;
                }
                JSONObject pgsProfile = socialProfile.optJSONObject(PGS_SOCIAL_TYPE);
                if (pgsProfile == null) {
                    continue;
                }
                String playerId = pgsProfile.optString("social_id", "");
                if (!TextUtils.isEmpty(playerId)) {
                    return playerId;
                }
            }
        }

        JSONArray platformIds = accountInfo.optJSONArray("platform_ids");
        if (platformIds == null) {
            return "";
        }
        for (int i = 0; i < platformIds.length(); i++) {
            String platformId = platformIds.optString(i, "");
            // The length check skips a bare "google-pgs:" entry, while "google-pgs:abc" yields
            // "abc".
            if (platformId.startsWith(PGS_PLATFORM_ID_PREFIX) && platformId.length() > PGS_PLATFORM_ID_PREFIX.length()) {
                return platformId.substring(PGS_PLATFORM_ID_PREFIX.length());
            }
        }
        return "";
    }

    private static String buildLogDetail(String outcome, String result) {
        return "state=" + outcome + ", detail=" + result;
    }

    private static boolean wasRecentlyReported(Context context, String reportKey, long nowMs) {
        // A key that was never saved reads as 0, which isWithinWindow treats as never reported.
        long lastReportMs = LocalStorageUtils.retrieveLong(context, reportKey, 0L);
        return isWithinWindow(lastReportMs, nowMs);
    }

    /**
     * Last 1,000 and now 3,601,000 give 3,600,000 ms elapsed, under the window, so the result is
     * true. A zero last time, or a negative gap from a clock set back, gives false and lets the
     * report run again.
     */
    static boolean isWithinWindow(long lastReportMs, long nowMs) {
        long elapsedMs = nowMs - lastReportMs;
        return lastReportMs > 0L && elapsedMs >= 0L && elapsedMs < REPORT_WINDOW_MS;
    }

    private static void logDebugEvent(String outcome, String result) {
        AccountLogger.logDebug(TAG, ACTION, buildLogDetail(outcome, result));
    }

    private static void logInfoEvent(String outcome, String result) {
        AccountLogger.logRumDebug(TAG, ACTION, buildLogDetail(outcome, result));
    }

    private static void logErrorEvent(String outcome, String result, CGError error) {
        AccountLogger.logRumError(TAG, ACTION, buildLogDetail(outcome, result), error);
    }

    static void reportPgsAuthCode(JSONObject accountInfo) {
        try {
            logInfoEvent("start", "report triggered");

            if (accountInfo == null) {
                logInfoEvent("end", "result=skip, account info is null");
                return;
            }
            logDebugEvent("account_info", "get_account_info succeeded");

            String fpid = accountInfo.optString(FIELD_FPID, "");
            if (TextUtils.isEmpty(fpid)) {
                fpid = ContextConstantUtils.getUserId();
            }
            String boundPlayerId = extractPgsPlayerId(accountInfo);
            Context context = ContextConstantUtils.getActiveContext();
            // A context is required because both the duplicate check and the later save go through
            // LocalStorageUtils.
            if (TextUtils.isEmpty(fpid) || TextUtils.isEmpty(boundPlayerId) || context == null) {
                logInfoEvent("end", "result=skip, prerequisites not met");
                return;
            }

            // Built before the network calls so the success handler saves under the same key that
            // was checked here.
            final String reportKey = buildReportKey(fpid, boundPlayerId);
            if (wasRecentlyReported(context, reportKey, System.currentTimeMillis())) {
                logInfoEvent("end", "result=skip, duplicate report");
                return;
            }

            logDebugEvent("pgs_start", "requesting player info");

            // Without silent Google login the flow stops before any request; this is logged at
            // error level with no CGError attached.
            if (!CGAccountWrapper.canGoogleSilentLogin()) {
                logErrorEvent("end", "result=skip, PGS is not signed in", null);
                return;
            }

            // fpid may be reassigned above, so the anonymous callback needs a final copy to
            // capture.
            final String expectedPlayerId = boundPlayerId;
            final String finalFpid = fpid;

            // Locale.ROOT keeps the lowercased social type the same under every device locale.
            CGDataControl.loginSocial(CGAccountType.Googlepgs.getSocialType().toLowerCase(Locale.ROOT), new CGCallback() {
                @Override
                public void onSuccess(JSONObject pgsPlayerInfo) {
                    if (pgsPlayerInfo == null) {
                        logErrorEvent("end", "result=failure, PGS player info is null", null);
                        return;
                    }

                    String playerId = pgsPlayerInfo.optString("uid", "");
                    String authCode = pgsPlayerInfo.optString("auth_code", "");
                    // A different uid means the signed-in PGS player is not the one bound to the
                    // account, so nothing is uploaded. An empty auth code is skipped the same way,
                    // and neither case saves a timestamp.
                    if (!expectedPlayerId.equals(playerId) || TextUtils.isEmpty(authCode)) {
                        logInfo("end", "result=skip, PGS info validation failed");
                        return;
                    }

                    logDebug("pgs_ok", "PGS binding verified");
                    uploadPgsAuthCode(context, reportKey, finalFpid, playerId, authCode);
                }

                @Override
                public void onError(CGError error) {
                    logErrorEvent("end", "result=failure, player info request failed", error);
                }
            });
        } catch (Exception e) {
            // This catch covers only the synchronous part; exceptions thrown inside the callbacks
            // are not caught here.
            logErrorEvent("end", "result=failure, report exception=" + e.getClass().getSimpleName(), null);
        }
    }

    private static void uploadPgsAuthCode(final Context context, final String reportKey, String fpid, String playerId, String authCode) {
        Map<String, String> params = buildUploadParams(ContextConstantUtils.getGameId(), fpid, playerId, authCode);

        logDebugEvent("upload_start", "upload request started");
        PassportRequests.requestPassport(params, new PassportRequests.PassportCallback() {
            @Override
            public void onError(CGError error) {
                logErrorEvent("end", "result=failure, upload request failed", error);
            }

            @Override
            public void onSuccess(JSONObject data) {
                // The window starts at upload success, not when the report began, and a failed
                // upload saves nothing, so the next call tries again.
                long successAt = System.currentTimeMillis();
                LocalStorageUtils.save(context, reportKey, successAt);
                logInfo("end", "result=success, key=" + reportKey + ",ts=" + successAt);
            }
        });
    }
}
