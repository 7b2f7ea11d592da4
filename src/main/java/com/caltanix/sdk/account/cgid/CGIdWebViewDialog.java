/*
 * Full-screen dialog that hosts a CGSWebView and loads the URL given to the Activity constructor.
 * That constructor inflates the layout, configures the web view, installs the bridge protocols,
 * the client listener and the registered bridge methods, and then sets the window to immersive
 * full screen. show loads the URL and notifies CGIdHelper. dismiss destroys the web view on the UI
 * thread and asks CGIdHelper to refresh unread messages. Other methods forward app state and
 * activity results to the page, call page handlers, and answer the page's pending bridge callback
 * with a switch result.
 */
package com.caltanix.sdk.account.cgid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.protocol.WebViewApplicationProtocol;
import com.caltanix.sdk.account.cgid.protocol.WebViewBridgeNetwork;
import com.caltanix.sdk.account.cgid.registermethod.RegisterMethod;
import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSLog;

import jsbridge.BridgeResponder;
import webviewclient.BridgeWebViewClientListener;

import org.json.JSONObject;

public class CGIdWebViewDialog extends Dialog implements Proguard {
    private static final String TAG = "CGIdWebViewDialog";
    public static int height = 0;
    public static int width = 0;
    /**
     * Created in initWebView; cgidSwitchCallback answers through its pendingCallback field.
     */
    private RegisterMethod registerMethod;
    /**
     * Set in initWebView and set back to null once dismiss destroys it, which is why every
     * forwarding method checks it for null first.
     */
    private CGSWebView cgsWebView;
    private Activity activity;
    private String url;

    /**
     * This constructor and the next one set no activity or url and never build the view, so show
     * loads nothing and the forwarding methods do nothing.
     */
    public CGIdWebViewDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected CGIdWebViewDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The only constructor that builds the UI. The whole setup runs here, so it is finished before
     * show is called.
     */
    public CGIdWebViewDialog(Activity activity, String url) {
        super(activity);
        this.activity = activity;
        this.url = url;
        this.initView(activity);
    }

    /**
     * On API 28 and above, copies the current activity's display cutout mode onto this window so
     * the dialog uses the cutout area the same way the activity does, then lays content out behind
     * the system bars. Below API 28 it changes nothing, and a null window returns at once. It
     * needs ContextConstantUtils to have a current activity.
     */
    public static void adjustFullScreen(Window window) {
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes().layoutInDisplayCutoutMode;
            window.setAttributes(attributes);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * The IMMERSIVE_STICKY flag lets bars that the user swipes in hide again by themselves;
     * setViewStatus also applies these flags again whenever visibility changes.
     */
    private void hideNavigationBar() {
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private void initWebView(View view) {
        // The id is looked up by name, so the inflated layout must contain a view named web_view.
        cgsWebView = view.findViewById(ResourceUtils.getId(activity, "web_view"));
        cgsWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        cgsWebView.setActivity(activity);
        // Web view logging and remote WebView debugging are switched on only outside production.
        CGSLog.setDebug(!RuntimeConstantsUtils.isProduction());
        if (!RuntimeConstantsUtils.isProduction()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        CGSWebView.setFunctionalModule("CGID");
        WebSettings CgidAccountSetting = cgsWebView.getSettings();
        // The bridge between the page and native code depends on JavaScript.
        CgidAccountSetting.setJavaScriptEnabled(true); // 打开JavaScript设置
        CgidAccountSetting.setSaveFormData(false); // 关闭自动填表单
        CgidAccountSetting.setSavePassword(false); // 关闭密码保存


        CgidAccountSetting.setSupportZoom(true); //h5页面可以进  双击/捏合 进行缩放
        CgidAccountSetting.setTextZoom(100);  //文字相对大小
        CgidAccountSetting.setDomStorageEnabled(true); //h5 的localStorage


        CgidAccountSetting.setBuiltInZoomControls(true);
        CgidAccountSetting.setDisplayZoomControls(false);

        CgidAccountSetting.setLoadWithOverviewMode(true);
        CgidAccountSetting.setAllowFileAccessFromFileURLs(false);
        CgidAccountSetting.setAllowUniversalAccessFromFileURLs(false);
        CgidAccountSetting.setPluginState(WebSettings.PluginState.ON);
        CgidAccountSetting.setUseWideViewPort(true);
        CgidAccountSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);


        CgidAccountSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        CgidAccountSetting.setAllowFileAccess(true);
        CgidAccountSetting.setAllowContentAccess(true);
        CgidAccountSetting.setBlockNetworkImage(false); // 从网络读取所有图片
        CgidAccountSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);  //如果使用https加载混合内容
        CgidAccountSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        // Both bridge protocols are installed before registerAllMethods runs at the end of this
        // method.
        cgsWebView.setCgsWebViewBridgeApplicationProtocol(new WebViewApplicationProtocol());
        cgsWebView.setCgsWebViewBridgeNetworkProtocol(new WebViewBridgeNetwork());
        cgsWebView.setBridgeWebViewClientListener(new BridgeWebViewClientListener() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // A page that finishes loading resets CGIdHelper's load failure count.
                CGIdHelper.getInstance().clearLoadFailCount();
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // Returning false from both overloads lets the web view load every navigation
                // itself.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return false;
            }

            @Override
            public boolean onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // The primary error picks the message; codes not listed below, such as
                // SSL_INVALID, keep the generic certificate-error text.
                int code = error.getPrimaryError();
                String message = "证书错误";
                switch (code) {
                    case SslError.SSL_DATE_INVALID:
                        message = "证书日期无效";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "证书过期";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "网站名称与证书不一致";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "证书无效";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "证书颁发机构不受信任";
                        break;
                    default:
                        break;
                }
                // The stopped-loading suffix is always appended, so SSL_EXPIRED gives the
                // expired-certificate text followed by that suffix.
                message += "，已停止加载";
                // Tell the user that the page is not loaded because of the certificate error
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("提示")
                        .setMessage(message)
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                handler.cancel();
                            }
                        })
                        .setPositiveButton("确认",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler.cancel();
                                    }
                                }
                        )
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler.cancel();
                                    }
                                });

                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            }
        });

        // Both overrides only call super, so the page title and progress are not used.
        cgsWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }
        });

        // Registers the native methods the page can call through the bridge; cgidSwitchCallback
        // later answers one of them through pendingCallback.
        registerMethod = new RegisterMethod();
        registerMethod.registerAllMethods(cgsWebView);

    }

    private void setViewStatus(View container) {
        Window me = getWindow();
        // requestWindowFeature must come before setContentView below, because Android throws if a
        // window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.hideNavigationBar();
        // Hides the bars again after any visibility change, for example when the user swipes them
        // into view.
        me.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideNavigationBar();
            }
        });

        setContentView(container);

        me.setContentView(container);
        me.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Together with the black background, MATCH_PARENT makes the dialog cover the whole screen
        // instead of using the default dialog size.
        me.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Runs last, after content and layout are set.
        adjustFullScreen(me);
    }

    @Override
    public void dismiss() {
        // The dialog closes first; the web view is then torn down in a task posted to the current
        // activity's UI thread. Setting the field to null turns every later forwarding call into a
        // no-op.
        super.dismiss();
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cgsWebView != null) {
                    cgsWebView.setVisibility(View.GONE);
                    cgsWebView.removeAllViews();
                    cgsWebView.destroy();
                    cgsWebView = null;
                }

            }
        });
        // Runs straight away, without waiting for the posted teardown.
        CGIdHelper.getInstance().refreshUnreadMessage();

    }

    /**
     * Asks the page to run its cgid_fpidLogout handler with no data, which callHandler sends as an
     * empty string, and ignores the reply.
     */
    public void fipdLogout() {
        callHandler("cgid_fpidLogout", null, new BridgeResponder() {
            @Override
            public void respond(String responseData) {

            }
        });
    }

    @Override
    public void show() {
        // The URL is loaded on every show, after the window is shown, so showing the dialog again
        // reloads the page. Nothing is loaded after dismiss, because the web view is gone by then.
        super.show();
        if (cgsWebView != null) {
            cgsWebView.loadUrl(url);
        }
        // Opening the UI stops CGIdHelper's polling and reports that the UI is now visible.
        CGIdHelper.getInstance().cancelPolling();
        CGIdHelper.getInstance().notifyUiShow();
    }

    /**
     * The web view is configured before the window is set up, and setViewStatus then installs the
     * inflated view as the content.
     */
    public void initView(Activity activity) {
        View viewDialog = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "cgs_webview_dialog"), null);
        initWebView(viewDialog);
        setViewStatus(viewDialog);
    }

    public void appStatusChange(boolean isResume) {
        if (this.cgsWebView != null) {
            // Tells the page whether the app came back to the foreground (true) or went to the
            // background.
            cgsWebView.notifyAppBackgroundChange(isResume);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.cgsWebView != null) {
            // The host activity has to pass its results on here for the web view to receive them.
            cgsWebView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Calls a handler of the loaded page.
     *
     * @param path     handler name
     * @param data     parameters
     * @param callback callback
     */
    public void callHandler(String path, JSONObject data, BridgeResponder callback) {
        // The call is logged even when the web view is already destroyed and nothing is sent.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE)
                .module(CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("callHandler:" + data)
                .build());

        if (cgsWebView != null) {
            String realData = "";
            // A null data argument is sent as an empty string, so callHandler(path, null, cb)
            // passes "" to the page.
            if (data != null) {
                realData = data.toString();
            }
            cgsWebView.callHandler(path, realData, callback);
        }
    }

    // 切换结果
    public void cgidSwitchCallback(final String dataJson, final CGError cgError) {
        // The result may arrive on any thread, so the reply to the page is posted to the UI thread
        // of the current activity.
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.ACCOUNT_MODULE)
                        .module(CGBaseLogBean.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("cgidSwitchCallback:" + dataJson)
                        .build());

                // The result is dropped unless the page left a pending callback and the web view
                // still exists.
                if (registerMethod != null && registerMethod.pendingCallback != null && cgsWebView != null) {
                    BaseResponse response = new BaseResponse();
                    // success always carries the raw result JSON; error is set only when a CGError
                    // is given, so a response can carry both.
                    response.success = dataJson;
                    if (cgError != null) {
                        response.error = CGSWebError.createCGSWBError(cgError.getErrCode(), cgError.getExtra());
                    }
                    // The response is serialized with the web view's own Gson instance before it
                    // is returned to the page.
                    registerMethod.pendingCallback.respond(cgsWebView.gson.toJson(response));
                }
            }

        });
    }
}
