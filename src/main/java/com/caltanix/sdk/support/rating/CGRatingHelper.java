/*
 * Offers two ways to get a store rating: a rating alert that opens the app's store page, and the
 * Google Play in-app review flow. initialize must run first. It stores the expected package name,
 * creates the review manager and starts an asynchronous ReviewInfo request whose result
 * inAppReview needs. showRateAlert and gotoRating append the caller's id to RATE_URL. The alert
 * receives its settings as extras written onto the current activity's own intent just before it is
 * shown. One eager instance holds all state, and the listener and theme are static.
 */
package com.caltanix.sdk.support.rating;

import common.strings.StringTable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.support.CGSupport;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

import com.caltanix.sdk.support.rating.alert.RatingAlert;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import review.InAppReviewManager;

public class CGRatingHelper extends BaseSupportHelper {
    private static final String LOG_TAG = "CGRatingHelper";
    /**
     * Formats to "8.5.6.0.0"; only used in the initialize log line.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);

    private static final CGRatingHelper instance = new CGRatingHelper();

    public static final String SMART_HELP_ENABLED = "smart_help_enabled";

    /**
     * Set at the end of initialize; every public entry point except the listener and theme setters
     * logs and returns while this is false.
     */
    private boolean ismoduleInitialized = false;

    private InAppReviewManager mInAppReviewManager;
    /**
     * Filled later by the completion listener registered in initialize; stays null if the request
     * fails or has not finished yet.
     */
    private ReviewInfo mReviewInfo;

    /**
     * Cached and reused by later shows; onDestroy and setRateTheme drop it so the next show
     * constructs a new RatingAlert.
     */
    private RatingAlert mFragment;
    /**
     * Only ever changes from false to true, in showRateAlert, so once the helper is seen enabled
     * it stays enabled.
     */
    private boolean helpEnabled;
    private String mPkgName;

    private static RateListener rateListener = null;
    private static String mRatingTheme = null;
    /**
     * Callers pass only the app id: showRateAlert("com.example.game") targets
     * ".../details?id=com.example.game".
     */
    private static String RATE_URL = "https://play.google.com/store/apps/details?id=";

    public static CGRatingHelper getInstance() {
        return instance;
    }

    private CGRatingHelper() {
    }

    /**
     * The ACTION_VIEW intent is never started here; it only tests that some installed app can open
     * the URL. All settings go onto the current activity's intent. The alert shows only when the
     * URL is non-empty and resolvable, but the help extras are written either way.
     */
    private void startRateFragment(String url) {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (!TextUtils.isEmpty(url)) {
                    intent.setData(Uri.parse(url.trim()));
                }

                // 助手开关的传递
                currentActivity.getIntent().putExtra("helpEnabled", helpEnabled);

                boolean isEnabled = CGSupport.getInstance().isHelperEnabled("talviza");
                currentActivity.getIntent().putExtra(SMART_HELP_ENABLED, isEnabled);

                if (!TextUtils.isEmpty(url) && intent.resolveActivity(currentActivity.getPackageManager()) != null) {
                    currentActivity.getIntent().putExtra("url", url);
                    if (mRatingTheme != null) {
                        currentActivity.getIntent().putExtra("theme", mRatingTheme);
                    }

                    // When the package names differ the extra is left absent rather than set to
                    // false, so a stale true from an earlier call would remain.
                    if (currentActivity.getPackageName().equals(mPkgName)) {
                        currentActivity.getIntent().putExtra("rateEnabled", true);
                    }

                    if (mFragment == null) {
                        mFragment = new RatingAlert(currentActivity);
                    }

                    mFragment.show();
                }
            }
        });
    }

    public RateListener getRateListener() {
        return rateListener;
    }

    /**
     * Opens the URL directly; an empty URL or one no installed app can handle is silently ignored.
     */
    void gotoRateApp(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
            currentActivity.startActivity(intent);
        }
    }

    void sendActionEvent(final String response) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("type", StringTable.get(428));
        parameters.put("response", response);

    }

    @Override
    public void initialize(JSONObject info) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize").logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize").logLevel(CGLog.LogLevel.d)
                .logs(StringTable.get(386)).build());

        // getString throws JSONException when "pkgname" is missing, which aborts initialize before
        // the module is marked initialized.
        mPkgName = info.getString("pkgname");

        mInAppReviewManager = com.google.android.play.core.review.a_2.a(ContextConstantUtils.getActiveContext());
        com.google.android.gms.tasks.Task<ReviewInfo> request = mInAppReviewManager.requestReviewFlow();
        // The listener runs after initialize has already returned, so inAppReview called early
        // finds mReviewInfo null, logs and returns.
        request.addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful()) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize").logLevel(CGLog.LogLevel.d)
                            .logs("request.addOnCompleteListener success").build());
                    mReviewInfo = task.getResult();
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "initialize").logLevel(CGLog.LogLevel.d)
                            .logs("flow.addOnCompleteListener failed").build());
                }
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
        });

        ismoduleInitialized = true;
    }

    @Override
    public void onDestroy() {
        if (mFragment != null) {
            mFragment = null;
        }
    }

    @Override
    public void onStop() {
        // Dismisses without clearing, so the same alert can be shown again after the activity
        // restarts.
        if (mFragment != null) {
            mFragment.dismiss();
        }
    }

    public void showRateAlert(String url) {
        if (!ismoduleInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "showRateAlert").logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating module isn`t inited").build());
            return;
        }

        if (!helpEnabled) {
            // Queried only while still false; see the field note.
            helpEnabled = CGSupport.getInstance().isHelperEnabled("helpshift");
        }

        // RATE_URL is non-empty, so the combined URL is never empty and always passes the empty
        // check in startRateFragment.
        startRateFragment(RATE_URL + url);
    }

    public void gotoRating(String url) {
        if (!ismoduleInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "gotoRating").logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating module isn`t inited").build());
            return;
        }

        gotoRateApp((RATE_URL + url).trim());
        // Sent after the open attempt whether or not a store activity was actually started.
        sendActionEvent("reviewed");
    }

    /**
     * Google in-app review
     **/
    public void inAppReview(Activity activity) {
        if (!ismoduleInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview").logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating module isn`t inited").build());
            return;
        }

        if (mInAppReviewManager == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview").logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating mInAppReviewManager isn null").build());
            return;
        }

        if (mReviewInfo == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview").logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: rating mReviewInfo isn null").build());
            return;
        }

        // launchReviewFlow is started on the UI thread of the given activity; its completion
        // listener only logs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Task<Void> flow = mInAppReviewManager.launchReviewFlow(activity, mReviewInfo);
                flow.addOnCompleteListener(task -> {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "inAppReview").logLevel(CGLog.LogLevel.d)
                            .logs("flow.addOnCompleteListener success").build());
                });
            }
        });
    }

    public interface RateListener {
        void onFeedbackAction(String url);

        void onRateAction(String score);

        void onCloseUIAction(String action);
    }

    /**
     * Static, so it is shared by all users of the singleton; a new registration replaces the
     * previous one and null clears it.
     */
    public void registerRateListener(RateListener l) {
        rateListener = l;
    }

    public void setRateTheme(String theme) {
        mRatingTheme = theme;

        if (mFragment != null) {
            // Forces the next startRateFragment to build a fresh alert after the theme extra
            // changes.
            mFragment = null;
        }
    }
}
