/*
 * Hosts a full-screen web view that loads DALDAZOConstants.webUrl, or first asks the presenter's
 * fetchAccountKey when that URL is empty. A loading layer covers the web view from creation until
 * notifyWebShown or a close. It stays up at least 500 ms and shows a close button after 1500 ms.
 * Main-frame load errors all go through onLoadFailed, which allows one refetch and reload before
 * failing. A close requested while loading is held in finishPending until the layer hides. The
 * presenter's web view flag and close listener are set in onCreate and cleared on close and in
 * onDestroy.
 */
package com.caltanix.sdk.social.daldazo.ui;

import a1.b2.c3_2;

import sdk.sidweb.WebSdkBridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.caltanix.sdk.CGResultCallbackV2;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.social.daldazo.CGDaldazoPresenter;
import com.caltanix.sdk.social.daldazo.DALDAZOConstants;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webviewutil.CGSLog;
import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;

import java.util.List;

import daldazo.ActivityHolder;
import daldazo.DaldazoEventLogger;
import daldazo.DaldazoWebBridge;

import jsbridge.BridgeResponder;
import webviewclient.BridgeWebViewClientListener;

import logging.Logger2;

import listener.OnCloseCallback;

/**
 * Full-screen page for DALDAZO. Back is swallowed, so it closes only through the loading close
 * button, the presenter's close listener, or load failure. Outcomes are reported through
 * onOpenSuccess or onOpenFailed.
 */
public class DALDAZOActivity extends Activity {
    /**
     * Nulled in onDestroy. The async fetch callbacks test it for null to tell whether the page is
     * already gone.
     */
    private CGSWebView webView;
    private RelativeLayout bodyLayout;
    /**
     * Also serves as the view on which both delayed runnables are posted and removed, so every
     * postDelayed and removeCallbacks must go through this same view.
     */
    private ImageView loadingCloseView;

    /**
     * Stays null until initWebView runs. callHandler drops messages while it is null.
     */
    private WebSdkBridge jsBridge;

    /**
     * Set when loading shows and reset to -1 when it hides. It is only read while loadingVisible
     * is true.
     */
    private long loadingStartTime;
    /**
     * Kept as one field instance so onDestroy can cancel any delayed hide that hideLoadingDelayed
     * has posted.
     */
    private final Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

    /**
     * Allows one retry. The first main-frame failure refetches the config and reloads; the second
     * reports DALDAZO_WEB_LOAD_FAILED.
     */
    private boolean canRetry = true;
    /**
     * Guard that makes showLoading and hideLoading no-ops when called twice in a row.
     */
    private boolean loadingVisible = false;
    /**
     * Never reset, so a retry reload after the page was shown does not report success again.
     */
    private boolean webShown = false;

    /**
     * Set by closeActivity while loading is visible. hideLoading clears it and finishes the
     * activity.
     */
    private boolean finishPending = false;

    /**
     * Posted 1500 ms after showLoading so the close button only appears if loading drags on.
     */
    Runnable showCloseRunnable = new Runnable() {
        @Override
        public void run() {
            loadingCloseView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Sends an action to the page with no data.
     */
    private void sendAction(String action) {
        callHandler(action, null);
    }

    /**
     * Does nothing when the bridge is not bound yet. The responder only logs, so a failed or
     * missing reply has no effect here.
     */
    private void callHandler(String action, JsonObject data) {
        if (jsBridge != null) {
            jsBridge.sendMessage(action, data, new BridgeResponder() {
                @Override
                public void respond(String s) {
                    Logger2.info("DALDAZOActivity", "callHandler", " action success:" + action);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    // intercept back event
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * The order matters: views are bound and the web view set up before showLoading, which touches
     * bodyLayout, loadingCloseView and webView. The close listener is registered before startLoad,
     * which may begin loading right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(DALDAZOActivity.this);

        // The layout is looked up by resource name at runtime rather than through a generated R
        // id.
        int layoutId = ResourceUtils.getLayoutId(this, "activity_daldazo");
        View rootView = inflater.inflate(layoutId, null);

        // Paired with clearIfCurrent in onDestroy, which only clears the holder if it still points
        // at this instance.
        ActivityHolder.setCurrentActivity(this);

        // From API 33 the recents screenshot of this page is turned off.
        if (Build.VERSION.SDK_INT >= 33) {
            setRecentsScreenshotEnabled(false);
        }
        setContentView(rootView);
        // Runtime counterpart of the EXCLUDE_FROM_RECENTS launch flag set in start(). It is
        // applied again on every resume.
        excludeFromRecents();

        setupImmersiveUi();

        bindLoadingViews(rootView);

        initWebView(rootView);

        // Marks the page as open. Every close path sets the flag back to false before finish(),
        // and onDestroy does it again.
        CGDaldazoPresenter.getInstance().setWebViewFlag(true);

        // On API 33 and up, a no-op callback at default priority takes the back gesture, so back
        // does nothing here just as onBackPressed does.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            //do nothing
                        }
                    }
            );
        }

        // Lets the presenter close the page from outside. It finishes at once, even while loading
        // is still visible.
        OnCloseCallback listener = new OnCloseCallback() {
            @Override
            public void onClose() {
                CGDaldazoPresenter.getInstance().setWebViewFlag(false);
                finish();
            }
        };
        CGDaldazoPresenter.getInstance().setWebListener(listener);


        // Loading is shown first so loadingStartTime is recorded before any load callback can call
        // hideLoadingDelayed.
        showLoading();
        startLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs before the other cleanup, so the holder no longer hands out this activity while it
        // is being torn down.
        ActivityHolder.clearIfCurrent(this);

        CGDaldazoPresenter.getInstance().setWebViewFlag(false);
        // Clearing the listener keeps the presenter from calling finish() on a destroyed activity.
        CGDaldazoPresenter.getInstance().setWebListener(null);

        // Cancels delayed close-button and hide callbacks that would otherwise touch views after
        // destroy.
        if (loadingCloseView != null) {
            loadingCloseView.removeCallbacks(showCloseRunnable);
            loadingCloseView.removeCallbacks(hideLoadingRunnable);
        }
        finishPending = false;

        // Undoes the attach made at the end of initWebView.
        DaldazoWebBridge.getInstance().detach();

        // Setting webView to null is also the signal the fetch callbacks check before acting.
        if (webView != null) {
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the web view the app went to the background. onResume reverses this.
        setWebViewActive(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recents exclusion and immersive mode are applied again on every resume so they hold
        // after the user returns.
        excludeFromRecents();
        setupImmersiveUi();
        setWebViewActive(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    // region View
    private void excludeFromRecents() {
        // Scans this app's tasks for the one whose id matches this activity's task, and marks only
        // that one excluded. If the manager is missing or no task matches, nothing changes.
        android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        int targetTaskId = getTaskId();
        List<android.app.ActivityManager.AppTask> tasks = manager.getAppTasks();
        for (android.app.ActivityManager.AppTask task : tasks) {
            android.app.ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (info != null && info.id == targetTaskId) {
                task.setExcludeFromRecents(true);
                return;
            }
        }
    }

    private void hideSystemUi() {
        // The sticky immersive flag lets the bars show briefly on a swipe and then hide again,
        // with navigation and status bars both hidden.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Hides the system bars now and again whenever insets (API 30+) or system UI visibility
     * (older) change. Each call replaces the earlier listener rather than adding one, so repeated
     * calls from onResume do not pile up.
     */
    private void setupImmersiveUi() {
        final View decorView = getWindow().getDecorView();
        hideSystemUi();
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            decorView.setOnApplyWindowInsetsListener(
                    new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                            hideSystemUi();
                            // Still returns the view's default inset handling so layout keeps
                            // getting insets.
                            return view.onApplyWindowInsets(insets);
                        }
                    }
            );
        } else {
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            hideSystemUi();
                        }
                    }
            );
        }
    }

    // endregion

    // region Loading
    private void showLoading() {
        // Records the start time that hideLoadingDelayed measures against. It hides both the close
        // button and the web view, then removes any pending close-button post before adding one,
        // so only one is ever queued.
        if (loadingVisible) {
            return;
        }
        loadingVisible = true;
        loadingStartTime = System.currentTimeMillis();
        bodyLayout.setVisibility(View.VISIBLE);
        loadingCloseView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        loadingCloseView.removeCallbacks(showCloseRunnable);
        loadingCloseView.postDelayed(showCloseRunnable, 1500);
    }

    /**
     * Reverses showLoading and shows the web view if it still exists. If a close was requested
     * meanwhile, this is where the activity actually finishes.
     */
    private void hideLoading() {
        if (!loadingVisible) {
            return;
        }
        loadingVisible = false;
        // -1 marks no loading in progress. hideLoadingDelayed never reads it in that state because
        // of its loadingVisible guard.
        loadingStartTime = -1;
        bodyLayout.setVisibility(View.GONE);
        loadingCloseView.setVisibility(View.GONE);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }

        loadingCloseView.removeCallbacks(showCloseRunnable);

        if (finishPending) {
            finishPending = false;
            CGDaldazoPresenter.getInstance().setWebViewFlag(false);
            finish();
        }
    }

    /**
     * Tapping the loading close button counts as a user cancel.
     */
    private void bindLoadingViews(View rootView) {
        bodyLayout = (RelativeLayout) rootView.findViewById(ResourceUtils.getId(this, "ll_body"));
        loadingCloseView = (ImageView) rootView.findViewById(ResourceUtils.getId(this, "loading_close"));
        loadingCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportCancel();
            }
        });
    }

    /**
     * Logs the call, then starts the activity unless the intent is null.
     */
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * The EXCLUDE_FROM_RECENTS flag keeps the new task out of recents from launch.
     * excludeFromRecents repeats this at runtime.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, DALDAZOActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        safeStartActivity(activity, intent);
    }

    // endregion

    // region WebViewAction
    private void reportCancel() {
        closeActivity();
        CGSDKError error = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_WEB_LOAD_CANCEL);
        error.setUniContext("user cancel");
        CGDaldazoPresenter.getInstance().onOpenFailed(error);
    }

    /**
     * Every main-frame failure callback lands here, so any two failures, from the same or
     * different callbacks, end in DALDAZO_WEB_LOAD_FAILED. The first one only refetches the config
     * and reloads, and loading is not shown again for that attempt.
     */
    private void onLoadFailed() {
        if (canRetry) {
            canRetry = false;
            fetchBaseConfigAndLoad();
            return;
        }
        closeActivity();
        CGSDKError error = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_WEB_LOAD_FAILED);
        CGDaldazoPresenter.getInstance().onOpenFailed(error);
    }

    /**
     * Keeps loading up at least 500 ms from showLoading. Called 200 ms in, it posts
     * hideLoadingRunnable for 300 ms. Called at 700 ms, it hides at once. Several early calls can
     * each queue a post, but hideLoading's guard makes the later ones no-ops.
     */
    public void hideLoadingDelayed() {
        if (!loadingVisible) {
            return;
        }
        long elapsed = System.currentTimeMillis() - loadingStartTime;
        if (elapsed >= 500) {
            hideLoading();
        } else {
            loadingCloseView.postDelayed(hideLoadingRunnable, 500 - elapsed);
        }
    }

    /**
     * If loading is already hidden, it finishes immediately. Otherwise it defers through
     * finishPending, and hideLoading finishes the activity once the 500 ms minimum has passed.
     */
    public void closeActivity() {
        if (!loadingVisible) {
            CGDaldazoPresenter.getInstance().setWebViewFlag(false);
            finish();
            return;
        }
        finishPending = true;
        hideLoadingDelayed();
    }

    /**
     * Every call hides loading. Only the first sends showDALDAZOWeb to the page and reports
     * onOpenSuccess.
     */
    public void notifyWebShown() {
        hideLoadingDelayed();
        // Gates the page message and the success report to the first call, as webShown is never
        // cleared.
        if (!webShown) {
            webShown = true;
            sendAction("showDALDAZOWeb");
            CGDaldazoPresenter.getInstance().onOpenSuccess();
        }
    }
    // endregion

    // region WebView
    private void initWebView(View rootView) {
        // Finds the web view by resource name, then gives it a hardware layer and a transparent
        // background.
        webView = rootView.findViewById(ResourceUtils.getId(this, "web_view"));
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(0);
        webView.setBackground(null);
        // On API 35 and up the activity is passed through setActivity. Below that, bindActivity is
        // used together with an orientation listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            webView.setActivity(this);
        } else {
            webView.bindActivity(this);
            webView.registerOrientationListener();
        }
        // File size limit of 25 MiB, which is 26,214,400 bytes.
        webView.setFileSizeLimit(25 * 1024 * 1024);

        // Outside production, logging goes into debug mode and web contents debugging is turned
        // on.
        boolean isDebug = !RuntimeConstantsUtils.isProduction();
        CGSLog.setDebug(isDebug);
        if (isDebug) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Called on CGSWebView as a static setting, not on this instance.
        CGSWebView.setFunctionalModule("daldazo");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);

        // Pins text zoom at 100 percent so page text does not scale with the system font size.
        webView.getSettings().setTextZoom(100);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // LOAD_NO_CACHE makes the WebView skip its cache and always load from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setBlockNetworkImage(false);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Only the error callbacks change state. Page start and finish are just logged, and
        // loading is hidden through notifyWebShown rather than onPageFinished.
        webView.setBridgeWebViewClientListener(new BridgeWebViewClientListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Logger2.debug("DALDAZOActivity", "onPageFinished", new StringBuilder().append("onPageFinished:").append(url).toString());
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                Logger2.debug("DALDAZOActivity", "onPageStarted", new StringBuilder().append("onPageStarted:").append(url).toString());
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // A failure counts as main-frame only when the failing URL equals the web view's
                // current URL. Failures of any other resource are just logged.
                String webUrl = webView.getUrl();
                boolean isMainResource = webUrl != null && webUrl.equals(failingUrl);
                if (isMainResource) {
                    Logger2.error("DALDAZOActivity", "onReceivedError", "mainFrame errorCode:" + errorCode + " desc:" + description, null);
                    onLoadFailed();
                } else {
                    Logger2.info("DALDAZOActivity", "onReceivedError", "subResource errorCode:" + errorCode + " url:" + failingUrl);
                }
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                // An HTTP status of 400 or above on the main frame counts as a load failure.
                // Sub-resource HTTP errors only get logged, and a request without a URL logs an
                // empty string.
                int statusCode = webResourceResponse.getStatusCode();
                String url = webResourceRequest.getUrl() != null ? webResourceRequest.getUrl().toString() : "";
                boolean isMainFrame = webResourceRequest.isForMainFrame();
                Logger2.error("DALDAZOActivity", "onReceivedHttpError", c3_2.d4(1310) + statusCode + " isMainFrame:" + isMainFrame + " url:" + url, null);
                if (isMainFrame && statusCode >= 400) {
                    onLoadFailed();
                }
            }

            @Override
            public boolean onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                Logger2.info("DALDAZOActivity", "onReceivedSslError", "error:" + sslError);
                // The request is always cancelled, so an SSL error stops the load and counts
                // toward onLoadFailed.
                sslErrorHandler.cancel();
                onLoadFailed();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Both overloads return false, so the WebView handles every navigation itself.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                return false;
            }
        });

        // Both overrides only call super.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        // The page message bridge and the DaldazoWebBridge singleton are both tied to this web
        // view. The singleton is detached again in onDestroy.
        jsBridge = new WebSdkBridge(this);
        jsBridge.bindWebView(webView);

        DaldazoWebBridge.getInstance().attach(webView);
    }

    /**
     * Does nothing after onDestroy has cleared webView.
     */
    public void setWebViewActive(boolean active) {
        if (webView != null) {
            webView.notifyAppBackgroundChange(active);
        }
    }

    private void loadUrl() {
        Logger2.info("DALDAZOActivity", "loadUrl", "start url:" + DALDAZOConstants.webUrl);
        // The logged event carries only the URL.
        JsonObject params = new JsonObject();
        params.addProperty("url", DALDAZOConstants.webUrl);
        DaldazoEventLogger.getInstance().logEvent("OPEN_WEB_PAGE", params);
        // Reads DALDAZOConstants.webUrl at call time and logs OPEN_WEB_PAGE before loading it.
        webView.loadUrl(DALDAZOConstants.webUrl);
    }
    // endregion

    // region Load
    private void startLoad() {
        // TextUtils.isEmpty treats both null and "" as empty, so either one leads to a fetch
        // before loading.
        if (!android.text.TextUtils.isEmpty(DALDAZOConstants.webUrl)) {
            loadUrl();
        } else {
            fetchBaseConfigAndLoad();
        }
    }

    /**
     * Used both for the first load when no URL is cached and for the single retry. Both result
     * branches hop to the UI thread because they touch views and finish the activity.
     */
    private void fetchBaseConfigAndLoad() {
        Logger2.info("DALDAZOActivity", "loadUrlShowWebViewRequest", "start url:" + DALDAZOConstants.webUrl);
        CGDaldazoPresenter.getInstance().fetchAccountKey(new CGResultCallbackV2<Void>() {

            @Override
            public void onFailed(final CGSDKError error) {
                CGMainThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A page already closed has reported its outcome and let go of the web view.
                        if (webView == null) {
                            return;
                        }
                        // Closes before reporting, like the other failure paths. The original
                        // error's JSON, or a fixed text when it is null, becomes the context of
                        // DALDAZO_WEB_LOAD_FAILED.
                        closeActivity();
                        CGSDKError processedError = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_WEB_LOAD_FAILED);
                        processedError.setUniContext(error != null ? error.toJsonString() : "get base config error is null");
                        CGDaldazoPresenter.getInstance().onOpenFailed(processedError);
                    }
                });
            }

            @Override
            public void onSuccess(Void data) {
                CGMainThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Loads DALDAZOConstants.webUrl as it stands once the fetch has succeeded,
                        // unless the page was closed meanwhile.
                        if (webView != null) {
                            loadUrl();
                        }
                    }
                });
            }
        });
    }

    // endregion
}
