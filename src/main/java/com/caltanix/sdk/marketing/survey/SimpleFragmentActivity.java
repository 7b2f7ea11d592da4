/*
 * Shows a survey in a WebView and reports its outcome to CGSurveyHelper: null when the respondent
 * data is fetched, an SMError otherwise. onCreate reads the collector hash and optional custom
 * variables from the launching intent, builds the survey URL and loads it. The page client watches
 * for a navigation whose path starts with /r/embed/sdk_token, cancels it and starts loader 1.
 * Loader 1's token and key feed loader 2, whose "data" object ends the activity. Back gestures,
 * back presses and destruction before any outcome all report a user-cancel error, and the shared
 * finished flag keeps onDestroy from reporting twice.
 */
package com.caltanix.sdk.marketing.survey;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.safedk.android.utils.Logger;
import com.surveymonkey.surveymonkeyandroidsdk.SMExceptionHandler;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragmentListener;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMNetworkUtils;

import loaders.RespondentTokenLoader;
import loaders.SdkTokenLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The activity serves as its own listener and error handler, and passes itself to both loaders it
 * creates.
 */
public class SimpleFragmentActivity extends Activity implements SMExceptionHandler, SMFeedbackFragmentListener {

    /**
     * Holds null when launchSurvey was given a null token.
     */
    public String collectorHash;
    /**
     * Stays null when the extra is absent or is not valid JSON.
     */
    public JSONObject customVariables;
    public String surveyUrl;

    public WebView webView;
    /**
     * Shown at creation, shown again on each page start and dismissed on each page finish.
     * onDestroy dismisses it if it is still up, so its window does not outlive the activity.
     */
    public ProgressDialog progressDialog;

    /**
     * Full URL of the intercepted token navigation and the only input to the first loader.
     */
    public String sdkTokenUrl;
    public SdkTokenLoader embedLoader;
    /**
     * This and respondentToken come from loader 1's JSON and are read by createRespondentLoader,
     * so both must be set before loader 2 is restarted.
     */
    public String masheryApiKey;

    public RespondentTokenLoader respondentLoader;
    public String respondentToken;

    /**
     * On Android 13 and later, back gestures arrive here instead of at onBackPressed; both lead to
     * the same cancel path.
     */
    private class BackInvokedCallback implements OnBackInvokedCallback {
        private final SimpleFragmentActivity activity;

        BackInvokedCallback(SimpleFragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onBackInvoked() {
            activity.reportUserCancel();
        }
    }

    static abstract class OnCreateHelper extends Activity {

        /**
         * Order matters here. super.onCreate must run before setContentView, and the layout must
         * exist before loadSurvey looks up the WebView by id.
         */
        static void onCreate(SimpleFragmentActivity activity, Bundle savedInstanceState) {
            activity.superOnCreate(savedInstanceState);
            activity.setContentView(ResourceUtils.getLayoutId(activity, "fragment_smfeedback"));

            activity.progressDialog = ProgressDialog.show(activity, null, ResourceUtils.getString(activity, "sm_loading_status"));

            Intent intent = activity.getIntent();
            activity.collectorHash = intent.getStringExtra("collectorHash");
            try{
                if (intent.hasExtra("customVariables")) {
                    // A malformed JSON string throws here, the catch leaves customVariables null,
                    // and the survey loads without them.
                    activity.customVariables = new JSONObject(intent.getStringExtra("customVariables"));
                }
            }catch (Exception exception) {
                exception.printStackTrace();
            }

            // Generate Survey Url and load
            activity.surveyUrl = SMNetworkUtils.buildURL(activity.collectorHash, activity.customVariables);
            activity.loadSurvey();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Registered only on API 33 (TIRAMISU) and later; older versions reach the same
                // cancel path through onBackPressed.
                activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, activity.new BackInvokedCallback(activity));
            }

            hideNavigationBar(activity);
        }
    }

    static abstract class OnDestroyHelper extends Activity {

        static void onDestroy(SimpleFragmentActivity activity) {
            activity.superOnDestroy();
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            // finished is still false when neither outcome method ran, so this case is reported as
            // a user cancel.
            if (!activity.finished) {
                activity.error = SMError.sdkClientErrorFromCode(SMError.ErrorType.ERROR_CODE_USER_CANCELED, null);
                Log.d("SM_SDK_DEBUG", activity.error.getDescription());
                CGSurveyHelper.getInstance().setSurveyCallback(activity.error);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        OnCreateHelper.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        OnDestroyHelper.onDestroy(this);
    }

    // Logs the call before starting the activity; a null intent is skipped.
    private static void startActivityFromContextLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    private class SurveyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The finishing and destroyed checks keep the dialog from being touched after the
            // activity's window is going away.
            if (!isFinishing() && !isDestroyed() && getProgressDialog(SimpleFragmentActivity.this) != null) {
                getProgressDialog(SimpleFragmentActivity.this).dismiss();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!isFinishing() && !isDestroyed() && getProgressDialog(SimpleFragmentActivity.this) != null) {
                getProgressDialog(SimpleFragmentActivity.this).show();
            }
            // A URL that java.net.URL rejects leaves parsedUrl null and falls through to the
            // default handling.
            URL parsedUrl = null;
            try {
                parsedUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (parsedUrl != null && parsedUrl.getPath() != null && parsedUrl.getPath().startsWith("/r/embed/sdk_token")) {
                // The page is stopped and blanked, so the token endpoint is fetched by the loader
                // rather than displayed.
                view.stopLoading();
                view.loadUrl("about:blank");
                // Must be stored before startEmbedLoader, because createEmbedLoader reads it when
                // the loader is built.
                sdkTokenUrl = url;
                startEmbedLoader();

            } else {
                super.onPageStarted(view, url, favicon);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains("surveymonkey.com/r/")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivityFromContextLogged(SimpleFragmentActivity.this, intent);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }

        }
    }


    public WebViewClient defaultWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };

    private void configureWebView() {
        // The layout must already be set, or this lookup yields null and the settings calls below
        // throw.
        webView = findViewById(ResourceUtils.getId(this, "sm_feedback_webview"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NORMAL);

    }

    /**
     * Needs the layout from onCreate and a built surveyUrl.
     */
    private void loadSurvey() {
        configureWebView();
        webView.setWebViewClient(defaultWebViewClient);
        webView.setWebViewClient(new SurveyWebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView.loadUrl(surveyUrl);

    }

    /**
     * Shared by the back gesture, back press and cancelSurvey. Going through
     * onFetchRespondentFailure sets finished, so onDestroy does not report a second cancel.
     */
    private void reportUserCancel() {
        error = SMError.sdkClientErrorFromCode(SMError.ErrorType.ERROR_CODE_USER_CANCELED, null);
        Log.d("SM_SDK_DEBUG", error.getDescription());
        onFetchRespondentFailure(error);

    }

    /**
     * If the listener call throws ClassCastException, the activity stays open and shows the
     * survey-ended view instead of finishing.
     */
    private void finishWithData(JSONObject data)
    {
        try {
            onFetchRespondentSuccess(data);
        }
        catch (ClassCastException exception)
        {
            Log.d("SM_SDK_DEBUG", "SMFeedbackFragmentListener has not been implemented");
            showSurveyEnded();
        }
    }
    /**
     * Swaps the WebView for the ended message; both ids are resolved by name at run time.
     */
    private void showSurveyEnded() {
        findViewById(ResourceUtils.getId(this, "sm_feedback_survey_ended")).setVisibility(View.VISIBLE);
        findViewById(ResourceUtils.getId(this, "sm_feedback_webview")).setVisibility(View.GONE);
    }
    private void showSurveyClosed() {
        findViewById(ResourceUtils.getId(this, "sm_feedback_survey_closed")).setVisibility(View.VISIBLE);
        findViewById(ResourceUtils.getId(this, "sm_feedback_webview")).setVisibility(View.GONE);
    }

    //launch function
    public static void launchSurvey(Activity activity, String collectorToken, JSONObject metadata) {
        // Extras are added only when the token is non-null. Metadata without a token is dropped,
        // and onCreate then reads null for both.
        Intent intent = new Intent(activity, SimpleFragmentActivity.class);
        // Check if we actually have a valid argument.
        if (collectorToken != null) {
            intent.putExtra("collectorHash", collectorToken);
            if (metadata != null) {
                // Sent as a string because JSONObject cannot be put into an Intent directly;
                // onCreate parses it back.
                intent.putExtra("customVariables", metadata.toString());
            }
        }
        startActivityLogged(activity, intent);
    }

    // Logs the call before starting the activity; a null intent is skipped.
    public static void startActivityLogged(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Reports the error, marks the activity finished so onDestroy stays silent, then closes it.
     */
    @Override
    public void onFetchRespondentFailure(SMError error) {
        CGSurveyHelper.getInstance().setSurveyCallback(error);
        finished = true;
        finish();
    }

    @Override
    public void onFetchRespondentSuccess(JSONObject surveyResponse) {
        // The fetched response itself is not forwarded; the callback receives null.
        CGSurveyHelper.getInstance().setSurveyCallback(null);
        finished = true;
        finish();
    }

    public SMError error;

    /**
     * JSON failures from both loaders arrive here. The fallback view depends on the error code:
     * collector-closed shows the closed message, and any other code shows the ended message.
     */
    @Override
    public void handleError(SMError error) {
        try {
            onFetchRespondentFailure(error);
        }
        catch (ClassCastException exception)
        {
            Log.d("SM_SDK_DEBUG", "SMFeedbackFragmentListener has not been implemented");
            if (error.getErrorCode() == SMError.ErrorType.ERROR_CODE_COLLECTOR_CLOSED.getValue())
            {
                showSurveyClosed();
            }
            else {
                showSurveyEnded();
            }
        }
    }

    /**
     * Set only by the two outcome methods and read in onDestroy to decide whether to report a
     * cancel.
     */
    public boolean finished = false;

    /**
     * Back route before API 33. It does not call super, so the activity closes through finish in
     * onFetchRespondentFailure.
     */
    @Override
    public void onBackPressed() {
        reportUserCancel();
    }

    private void startEmbedLoader() {
        // Calling restartLoader with id 1 discards any earlier loader under that id. A repeated
        // token navigation therefore starts a fresh fetch with the current sdkTokenUrl.
        getLoaderManager().restartLoader(1, null, new LoaderManager.LoaderCallbacks<JSONObject>() {
            @Override
            public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                onEmbedLoaded(loader, data);
            }

            @Override
            public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                return createEmbedLoader(id, args);
            }

            @Override
            public void onLoaderReset(Loader<JSONObject> loader) {

            }
        });
    }

    public SdkTokenLoader createEmbedLoader(int id, Bundle args) {
        embedLoader = new SdkTokenLoader(this, sdkTokenUrl, this);
        return embedLoader;
    }

    /**
     * A null result only clears embedLoader, so no outcome is reported and the activity stays open
     * until it is cancelled or destroyed. Both keys are required; a missing one raises
     * JSONException, which is reported as a token error.
     */
    public void onEmbedLoaded(Loader<JSONObject> loader, JSONObject data) {
        if (data != null) {
            try {
                respondentToken = data.getString("respondent_token");
                masheryApiKey = data.getString("mashery_api_key");
                // Id 2 keeps the respondent fetch apart from the token fetch, and its loader is
                // built from the two fields just set.
                getLoaderManager().restartLoader(2, null, new LoaderManager.LoaderCallbacks<JSONObject>() {
                    @Override
                    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                        onSurveyDataLoaded(loader, data);
                    }

                    @Override
                    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                        return createRespondentLoader(id, args);
                    }

                    @Override
                    public void onLoaderReset(Loader<JSONObject> loader) {

                    }
                });

            } catch (JSONException e) {
                error = SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_TOKEN, e);
                Log.d("SM_SDK_DEBUG", error.getDescription());
                handleError(error);
            }
        }
        embedLoader = null;
    }

    public RespondentTokenLoader createRespondentLoader(int id, Bundle args) {
        respondentLoader = new RespondentTokenLoader(this, respondentToken, masheryApiKey, this);

        return respondentLoader;
    }

    /**
     * Only the inner "data" object goes on to finishWithData. A missing or non-object "data"
     * raises JSONException, which is reported as a retrieving-response error. A null result
     * reports nothing.
     */
    public void onSurveyDataLoaded(Loader<JSONObject> loader, JSONObject data) {
        if (data != null) {
            try {
                data = data.getJSONObject("data");
                finishWithData(data);
            } catch (JSONException e) {
                error = SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_RETRIEVING_RESPONSE, e);
                Log.d("SM_SDK_DEBUG", error.getDescription());
                handleError(error);
            }
        }
        respondentLoader = null;
    }


    /**
     * Returns null until onCreate has shown the dialog.
     */
    public static ProgressDialog getProgressDialog(SimpleFragmentActivity simpleFragmentActivity) {
        return simpleFragmentActivity.progressDialog;
    }

    /**
     * Returns the value it just assigned.
     */
    public static String setSdkTokenUrl(SimpleFragmentActivity simpleFragmentActivity, String url) {
        return simpleFragmentActivity.sdkTokenUrl = url;
    }

    public static void startEmbedLoaderOf(SimpleFragmentActivity simpleFragmentActivity) {
        simpleFragmentActivity.startEmbedLoader();
    }

    public static void loadSurveyOf(SimpleFragmentActivity simpleFragmentActivity) {
        simpleFragmentActivity.loadSurvey();
    }

    /**
     * Same effect as a back press: reports a user-cancel error and finishes.
     */
    public static void cancelSurvey(SimpleFragmentActivity simpleFragmentActivity) {
        simpleFragmentActivity.reportUserCancel();
    }

    /**
     * Called from onCreate and again whenever the window regains focus, so the bar is hidden each
     * time.
     */
    public static void hideNavigationBar(Activity target) {
        // Below API level 36, nothing is changed.
        if (Build.VERSION.SDK_INT < 36) return;
        SystemUtil.hideNavigationBar(target);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            hideNavigationBar(this);
        }
    }

    /**
     * Gives the static helper a way to run Activity.onCreate, which the platform requires every
     * activity to call.
     */
    private void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void superOnDestroy() {
        super.onDestroy();
    }
}
