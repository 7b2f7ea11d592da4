/*
 * Mirrors the Android WebViewClient callbacks, one method each, so a screen can subclass and
 * override only the events it needs. Void methods only notify the screen. The others answer the
 * web view: false for the boolean ones, and null for the two request-intercepting ones, where null
 * means no substitute response, so the page loads from the network as usual.
 */
package webviewclient;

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

/**
 * What a screen hears of its bridge web view's client (BridgeWebViewClient). A screen overrides
 * the calls it cares about. A boolean answer true means the screen handled the event; the defaults
 * hand every event back to the web view's own handling.
 */
public class BridgeWebViewClientListener {

    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    }

    /**
     * A screen that claims this event decides the resubmission itself by sending either dontResend
     * or resend.
     */
    public boolean onFormResubmission(WebView view, Message dontResend, Message resend) {
        return false;
    }

    public void onLoadResource(WebView view, String url) {
    }

    public void onPageCommitVisible(WebView view, String url) {
    }

    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return false;
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return null;
    }

    /**
     * The URL-string form of shouldInterceptRequest is the older WebViewClient variant; a screen
     * that intercepts requests may need to cover both forms.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }

    public boolean onUnhandledKeyEvent(WebView view, KeyEvent event) {
        return false;
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public boolean onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        return false;
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * Only this request-based form can claim an error; the older code-and-URL form above just
     * notifies.
     */
    public boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        return false;
    }

    /**
     * A screen that claims the challenge must itself call proceed or cancel on handler, since the
     * load waits on one of them.
     */
    public boolean onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        return false;
    }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }

    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
    }

    /**
     * Claiming an SSL error means the screen itself calls proceed or cancel on handler; the load
     * waits for that answer.
     */
    public boolean onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        return false;
    }

    public void onScaleChanged(WebView view, float oldScale, float newScale) {
    }

    public boolean onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        return false;
    }

    /**
     * Returning true stops the web view from loading that URL itself.
     */
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
