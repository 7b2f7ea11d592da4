/*
 * Hosts a full-screen help page in a WebView. It shows a spinning loading view while the page
 * loads, a failure panel with retry and back controls on load or SSL errors, and the page itself
 * once showHelp is called. onCreate reads the page URL and view type from the launching intent,
 * hides the system bars, wires up views, back handling and the WebView, then loads the URL.
 * Closing routes through closeHelp, which finishes the activity and reports to the shared
 * TalvizaPresenter singleton. File uploads the page requests go through a system content chooser,
 * and the result is handed back to the page's pending callback.
 */
package com.caltanix.sdk.support.talviza.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.data.HelpConfig;
import display.notch.DisplayMargins;
import display.notch.NotchUtils2;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.support.talviza.presenter.TalvizaPresenter;
import com.caltanix.sdk.support.talviza.presenter.TalvizaWebViewRegistrar;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.language.model.TalvizaLanguageModel;
import com.caltanix.sdk.utils.view.UIUtils;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webviewutil.CGSLog;
import com.safedk.android.utils.Logger;

import java.util.Arrays;

import webviewclient.BridgeWebViewClientListener;

import talviza.webviewbridge.TalvizaInfoProtocol;
import talviza.webviewbridge.TalvizaNetworkProtocol;

/**
 * Ignores savedInstanceState, so every field is rebuilt from the intent and layout in onCreate.
 */
public class TalvizaActivity extends Activity {
    /**
     * Created in initWebView once the WebView is configured; it registers its methods on that
     * WebView.
     */
    private TalvizaWebViewRegistrar presenter;

    private LinearLayout loadingLayout;
    private ImageView loadingIcon;
    /**
     * Non-null only while a spinner animation exists; stopLoadingAnimation ends it and clears the
     * reference.
     */
    private ObjectAnimator loadingAnimator = null;
    private RelativeLayout refreshLayout;
    private CGSWebView webView;
    private LinearLayout failLayout;
    private LinearLayout retryLayout;
    private TextView retryText;
    private TextView networkFailText;
    /**
     * Read from the "smart_help_web_url" extra in onCreate; it is null when the extra is missing,
     * and reloadPage loads it again on every retry.
     */
    private String url;
    /**
     * Passed to the presenter in closeHelp and showHelp; null when the "smart_help_is_faq" extra
     * is absent.
     */
    private CGShowHelpViewInterface.CGTalviZaViewType viewType;

    private ImageView backButton;

    /**
     * Can be called repeatedly: showFailView, showWebView and onDestroy all call it, and stopping
     * again does nothing once the animator field is null.
     */
    private void hideLoading(){
        if (loadingLayout != null){
            loadingLayout.setVisibility(View.GONE);
            stopLoadingAnimation();
        }
    }

    private void stopLoadingAnimation() {
        if (loadingAnimator != null) {
            // end() jumps the rotation to its final value before the reference is dropped, so the
            // next showLoading builds a fresh animator.
            loadingAnimator.end();
            loadingAnimator = null;
        }
    }

    /**
     * Hides the bars at once, then hides them again whenever insets change (API 30+) or system UI
     * visibility changes (older APIs), so bars that a swipe reveals do not stay visible.
     */
    private void setupSystemUiListener(){
        View decorView = TalvizaActivity.this.getWindow().getDecorView();
        hideSystemUi();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.setOnApplyWindowInsetsListener(
                    new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                            hideSystemUi();
                            // Falls back to the view's default inset handling so normal inset
                            // dispatch continues.
                            return v.onApplyWindowInsets(insets);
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
    private void hideSystemUi(){
        View decorView = TalvizaActivity.this.getWindow().getDecorView();
        // With the sticky immersive flag, a swipe shows the bars only briefly before they hide
        // again by themselves.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Looks views up by resource name through ResourceUtils. Must run before initWebView and
     * reloadPage, because showLoading and showFailView use these fields.
     */
    private void initViews(View rootView){
        loadingLayout = rootView.findViewById(ResourceUtils.getId(this, "ll_body"));
        loadingIcon = rootView.findViewById(ResourceUtils.getId(this, "iv_ing"));
        refreshLayout = rootView.findViewById(ResourceUtils.getId(this, "refresh"));
        failLayout =  rootView.findViewById(ResourceUtils.getId(this, "webview_show_fail"));
        retryLayout = rootView.findViewById(ResourceUtils.getId(this, "retry"));
        retryText = rootView.findViewById(ResourceUtils.getId(this, "retry_tv"));
        networkFailText = rootView.findViewById(ResourceUtils.getId(this, "network_fail_text"));

        GradientDrawable gd = new GradientDrawable();//创建drawable
        gd.setShape(GradientDrawable.RECTANGLE);
        // The 40-unit radius, scaled by UIUtils, gives the retry button rounded ends.
        gd.setCornerRadius(UIUtils.getScaleTextPixels(40.0F));
        HelpConfig config = TalvizaPresenter.getInstance().getConfig();
        // Uses the presenter config colour when it is non-empty, otherwise a fixed blue;
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if (config != null && !TextUtils.isEmpty(config.backgroundColor)) {
            gd.setColor(Color.parseColor(config.backgroundColor));
        } else {
            gd.setColor(Color.parseColor("#1886FB"));
        }
        retryLayout.setBackground(gd);
        backButton = rootView.findViewById(ResourceUtils.getId(this, "back"));
        // China builds take their text from bundled string resources. Other builds use the
        // presenter's language model, and the layout's default text stays when that model is null.
        if (ContextConstantUtils.IS_CHINA) {
            retryText.setText(ResourceUtils.getStringId(this,"dd_retry"));
            networkFailText.setText(ResourceUtils.getStringId(this,"dd_network_fail"));
        } else {
            TalvizaLanguageModel languageModel = TalvizaPresenter.getInstance().getLanguageModel();
            if (languageModel != null) {
                retryText.setText(languageModel.getRetry());
                networkFailText.setText(languageModel.getNetworkError());
            }
        }
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPage();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHelp();
                finish();
            }
        });
        // The base margins are captured once, outside the listener, so each inset pass adds the
        // notch size to the original margin instead of stacking. With a 16 px base and an 80 px
        // left notch, every pass gives 96, not 176 on the second pass.
        ViewGroup.MarginLayoutParams baseParams = (ViewGroup.MarginLayoutParams) backButton.getLayoutParams();
        final int baseMarginStart = baseParams.getMarginStart();
        final int baseMarginEnd = baseParams.getMarginEnd();
        final int baseMarginTop = baseParams.topMargin;
        final int baseMarginBottom = baseParams.bottomMargin;
        ViewCompat.setOnApplyWindowInsetsListener(backButton, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Shift the back button out of the notch / cutout area
                DisplayMargins size = NotchUtils2.getNotchInfo(TalvizaActivity.this);
                // Null notch info leaves the margins as they are.
                if (size != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager w = TalvizaActivity.this.getWindowManager();
                    Display d = w.getDefaultDisplay();
                    d.getMetrics(metrics);
                    float density = metrics.density;


                    ViewGroup.MarginLayoutParams params  = (ViewGroup.MarginLayoutParams)backButton.getLayoutParams();
                    // Left and right notch sizes go onto the start and end margins; the int cast
                    // drops fractions.
                    int marginLeft = (int) (baseMarginStart + size.getLeft());
                    int marginRight = (int) (baseMarginEnd + size.getRight());
                    int marginTop = (int) (baseMarginTop + size.getTop());
                    int marginBottom = (int) (baseMarginBottom + size.getBottom());
                    params.setMarginStart(marginLeft);
                    params.setMarginEnd(marginRight);
                    params.topMargin = marginTop;
                    params.bottomMargin = marginBottom;
                    backButton.setLayoutParams(params);
                }
                // Insets are returned unchanged, so other views still receive them.
                return insets;
            }
        });
    }

    /**
     * Must run after initViews, because the error callbacks below call showFailView, which touches
     * the back button and the panels.
     */
    private void initWebView(View rootView) {
        webView = rootView.findViewById(ResourceUtils.getId(this, "web_view"));
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // On API 35+ the activity is handed over with setActivity; older versions bind it and also
        // register an orientation listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            webView.setActivity(this);
        } else {
            webView.bindActivity(this);
            webView.registerOrientationListener();
        }
        // 25 * 1024 * 1024 = 26,214,400 bytes.
        webView.setFileSizeLimit(25 * 1024 * 1024);
        // Verbose bridge logging and remote WebView inspection are switched on only outside
        // production.
        CGSLog.setDebug(!RuntimeConstantsUtils.isProduction());

        if (!RuntimeConstantsUtils.isProduction()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        CGSWebView.setFunctionalModule("TalviZa");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // LOAD_NO_CACHE makes every load fetch from the network, and onDestroy also clears the
        // cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setBlockNetworkImage(false);
        // Pages loaded over https cannot pull in http subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setCgsWebViewBridgeApplicationProtocol(new TalvizaInfoProtocol());
        webView.setCgsWebViewBridgeNetworkProtocol(new TalvizaNetworkProtocol());
        webView.setBridgeWebViewClientListener(new BridgeWebViewClientListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder("TalvizaActivity", CGBaseLogBean.TALVIZA_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .errorCode(error.getPrimaryError())
                        .logs("LOG_TAG.onReceivedError:" + error)
                        .build());
                handler.cancel();
                showFailView();
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.terminal(new CGNormalReportLog.Builder("TalvizaActivity", CGBaseLogBean.TALVIZA_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .errorCode(errorCode)
                        .logs("TalvizaActivity.onReceivedError:" + description + " " + failingUrl)
                        .build());
                showFailView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            // Stores the page's callback for handleFileChooserResult. Returning true tells the
            // WebView that the callback will be answered later through onReceiveValue.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // 这里设置文件选择的输入类型和接受的文件类型
                TalvizaActivity.this.filePathCallback = filePathCallback;

                // The page's accept types are forwarded as the chooser's extra MIME types.
                String acceptTypes[] = fileChooserParams.getAcceptTypes();
                openImageChooser(acceptTypes);
                return true;
            }
        });
        presenter = new TalvizaWebViewRegistrar(TalvizaActivity.this);
        presenter.registerMethods(webView);
    }

    /**
     * Shows the loading layout and starts a new rotation animator each time it is called.
     */
    private void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
            startLoadingAnimation(loadingIcon);
        }
    }

    private void startLoadingAnimation(View view) {
        // Rotates from 0 to 360 degrees in 3000 ms and restarts with no end, which is one full
        // turn every 3 seconds.
        loadingAnimator = ObjectAnimator.ofFloat(view, "rotation", 0, 360);
        loadingAnimator.setDuration(3000);
        loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE); // 无限循环
        loadingAnimator.setRepeatMode(ObjectAnimator.RESTART);
        loadingAnimator.start();
    }

    /**
     * The back button is visible only here, so the failure panel offers retry and back as exits
     * alongside system back.
     */
    private void showFailView(){
        hideLoading();
        backButton.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    /**
     * The reverse of showFailView: loading, the back button and the failure panels are hidden, and
     * only the page remains.
     */
    private void showWebView(){
        hideLoading();
        backButton.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Finishes the activity, reports the default failed trigger for viewType, and tells the
     * presenter to close its view. The back button, the API 33+ back callback and onBackPressed
     * all lead here.
     */
    public void closeHelp() {
        finish();
        TalvizaPresenter.getInstance().sendTriggeredFailedDefault(viewType);
        TalvizaPresenter.getInstance().closeView();
    }

    /**
     * Reveals the page and reports a successful trigger for viewType.
     */
    public void showHelp() {
        showWebView();
        TalvizaPresenter.getInstance().sendTriggeredSuccess(viewType);
    }

    /**
     * Does nothing once onDestroy has nulled webView; otherwise it reloads url and shows the
     * spinner until showWebView or an error hides it.
     */
    public void reloadPage() {
        if (webView != null) {
            webView.loadUrl(url);
            showLoading();
        }
    }

    /**
     * Used to match the chooser's result in onActivityResult to this request.
     */
    int fileChooserRequestCode = 1008;
    /**
     * Set by onShowFileChooser and cleared after its value is delivered, so each chooser request
     * is answered once.
     */
    ValueCallback<Uri[]> filePathCallback;

    /**
     * Requests with other codes, or with no pending callback, are ignored. A cancelled pick or
     * missing data passes null, which the WebView treats as no file chosen. Three files picked
     * through ClipData give a three-URI array; if the intent also has a data string, that single
     * URI replaces the ClipData list.
     */
    public void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == fileChooserRequestCode && filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            LogUtil.terminal(new CGNormalReportLog.Builder("TalvizaActivity", CGBaseLogBean.TALVIZA_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logType(CGLog.LogType.rum)
                    .methodName("openImageChooserActivity")
                    .logs("TalvizaActivity.onActivityResultAboveL :" + Arrays.toString(results))
                    .build());
            // The callback is cleared after use; the next onShowFileChooser installs a new one.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    /**
     * On API 33+ it registers a default-priority callback that routes back gestures to closeHelp;
     * older versions rely on onBackPressed.
     */
    public void registerBackCallback() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            // 执行自定义返回逻辑
                            closeHelp();
                        }
                    });
        }
    }

    public void openImageChooser(String[] fileTypes) {
        LogUtil.terminal(new CGNormalReportLog.Builder("TalvizaActivity", CGBaseLogBean.TALVIZA_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .methodName("openImageChooserActivity")
                .logs("TalvizaActivity.openImageChooserActivity start:" + Arrays.toString(fileTypes))
                .build());
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (fileTypes != null && fileTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, fileTypes);
        }
        safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(TalvizaActivity.this, Intent.createChooser(intent, "Image Chooser"), fileChooserRequestCode);
    }

    /**
     * Logs the call, then starts the activity for a result; a null intent returns without starting
     * anything.
     */
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int i) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, i);
    }

    /**
     * The WebView gets the result first for its own handling; the file chooser handler then
     * ignores codes other than its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
        handleFileChooserResult(requestCode, resultCode, data);
    }

    /**
     * Routes the back key to closeHelp instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        closeHelp();
    }

    /**
     * The content view is set first so that findViewById works. Views are then set up before the
     * WebView, because its error path uses them, and reloadPage runs last, once the client, chrome
     * client and bridge are installed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater factory = LayoutInflater.from(this);
        int resId = ResourceUtils.getLayoutId(this, "activity_talviza");
        View view = factory.inflate(resId, null);
        setContentView(view);
        url = getIntent().getStringExtra("smart_help_web_url");
        viewType = (CGShowHelpViewInterface.CGTalviZaViewType) getIntent().getSerializableExtra("smart_help_is_faq");
        // Polling in the presenter is cancelled as soon as this screen opens.
        TalvizaPresenter.getInstance().cancelPoll();

        setupSystemUiListener();
        initViews(view);
        registerBackCallback();
        initWebView(view);
        reloadPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        if (webView != null) {
            // Clears the cache, history and child views, destroys the WebView and nulls the field,
            // so reloadPage and onActivityResult skip it afterwards.
            webView.clearCache(true); // exit时候清除缓存
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Adds nothing beyond the default resume handling.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
