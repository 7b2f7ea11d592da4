package com.caltanix.sdk.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jsbridge.BridgeConstants;
import jsbridge.ClientCaller;
import jsbridge.VipMallDispatcher;
import webviewclient.BridgeWebViewClientListener;

public class BridgeWebViewClient extends WebViewClient {

    /**
     * Bridge view this client serves: it supplies the startup messages, the return-URL handler and
     * the message queue flush.
     */
    private BridgeWebView bridgeWebView;
    /**
     * onPageStarted 调用次数，拦截到 URL 时清零
     */
    private int startCount = 0;

    private BridgeWebViewClientListener listener;

    public BridgeWebViewClient(BridgeWebView web) {
        bridgeWebView = web;
    }

    /**
     * After this, every callback takes its no-listener path: fallback callbacks call super and
     * forward-only ones do nothing.
     */
    public void clearListener() {
        if (listener != null) {
            listener = null;
        }
    }

    public void setListener(BridgeWebViewClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url,
            boolean isReload) {
        if (listener != null) {
            listener.doUpdateVisitedHistory(view,url,isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend,
            Message resend) {
        // Pattern for fallback callbacks: super runs only when the listener is absent or returns
        // false, so a listener that returns true must deal with the request itself.
        if (listener == null || !listener.onFormResubmission(view,dontResend,resend)) {
            super.onFormResubmission(view,dontResend,resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (listener != null) {
            listener.onLoadResource(view,url);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (listener != null) {
            listener.onPageCommitVisible(view,url);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (listener != null) {
            // The listener's result is returned as is, so once a listener is set, super is not
            // consulted even when the listener returns false.
            return listener.shouldOverrideKeyEvent(view,event);
        }
        return super.shouldOverrideKeyEvent(view,event);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (listener != null) {
            // A null return from the listener lets the WebView fetch the resource itself, as with
            // super.
            return listener.shouldInterceptRequest(view,request);
        }
        return super.shouldInterceptRequest(view,request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (listener != null) {
            return listener.shouldInterceptRequest(view,url);
        }
        return super.shouldInterceptRequest(view,url);
    }


    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (listener == null || !listener.onUnhandledKeyEvent(view,event)){
            super.onUnhandledKeyEvent(view,event);
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        // Injection is skipped for blank pages and when shouldOverrideUrlLoading set
        // skipBridgeInjection with no onPageStarted since.
        if (!url.contains("about:blank") && !skipBridgeInjection) {
            VipMallDispatcher.injectJavascriptFile(view, "WebViewJavascriptBridge.js","WebViewJavascriptBridge",
                BridgeConstants.bridgeName);
        }

        // Messages held by the bridge view are dispatched in order after the injection above, then
        // the list is set to null so a later page finish does not send them again.
        if (bridgeWebView.getStartupMessage() != null) {
            for (ClientCaller m : bridgeWebView.getStartupMessage()) {
                bridgeWebView.dispatchMessage(m);
            }
            bridgeWebView.setStartupMessage(null);
        }
        if (listener != null) {
            listener.onPageFinished(view,url);
        }

    }

    /**
     * True means the next onPageFinished must not inject the bridge script; cleared by each
     * onPageStarted.
     */
    private boolean skipBridgeInjection;
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each page start clears the skip flag and counts toward startCount, which the next URL
        // interception reads.
        skipBridgeInjection = false;
        startCount++;
        if (listener != null) {
            listener.onPageStarted(view,url,favicon);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (listener == null || !listener.onReceivedClientCertRequest(view,request)) {
            super.onReceivedClientCertRequest(view,request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (listener != null) {
            listener.onReceivedError(view,errorCode,description,failingUrl);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {

        if (listener == null || !listener.onReceivedError(view,request,error)) {
            super.onReceivedError(view,request,error);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
            String host, String realm) {
        if (listener == null || !listener.onReceivedHttpAuthRequest(view,handler,host,realm)) {
            super.onReceivedHttpAuthRequest(view,handler,host,realm);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        if (listener != null) {
            listener.onReceivedHttpError(view,request,errorResponse);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (listener != null) {
            listener.onReceivedLoginRequest(view,realm,account,args);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (listener == null || !listener.onReceivedSslError(view,handler,error)) {
            super.onReceivedSslError(view,handler,error);
        }
    }
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (listener != null) {
            listener.onScaleChanged(view,oldScale,newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {

        if (listener == null || !listener.onTooManyRedirects(view,cancelMsg,continueMsg)) {
            super.onTooManyRedirects(view,cancelMsg,continueMsg);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Worked order: onPageStarted makes startCount 1, then this call finds 1 < 2, sets the
        // skip flag and zeroes the count; if onPageFinished follows without another start, no
        // script is injected. After two starts since the last interception the flag stays false.
        if (startCount < 2) {
            skipBridgeInjection = true;
        }
        startCount = 0;
        try {
            // On a decode failure the stack trace is printed and the undecoded URL is used for the
            // prefix checks.
            url = URLDecoder.decode(url,"UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // yy:// 协议的 url 交给桥处理
        if (url.startsWith("yy://return/")) {
            bridgeWebView.handleReturnUrl(url);
            return true;
        } else if (url.startsWith("yy://")) {
            bridgeWebView.flushMessageQueue();
            return true;
        }
        // Only non-bridge URLs reach the listener, which gets the original request rather than the
        // decoded string.
        if (listener != null) {
            return listener.shouldOverrideUrlLoading(view,request);
        }
        return super.shouldOverrideUrlLoading(view,request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (startCount < 2) {
            skipBridgeInjection = true;
        }
        startCount = 0;
        try {
            url = URLDecoder.decode(url,"UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // yy:// 协议的 url 交给桥处理
        if (url.startsWith("yy://return/")) {
            bridgeWebView.handleReturnUrl(url);
            return true;
        } else if (url.startsWith("yy://")) {
            bridgeWebView.flushMessageQueue();
            return true;
        }
        // Unlike the request overload, url was reassigned above, so the listener or super receives
        // the decoded URL.
        if (listener != null) {
            return listener.shouldOverrideUrlLoading(view,url);
        }
        return super.shouldOverrideUrlLoading(view,url);
    }

}
