package com.caltanix.sdk.webview;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsbridge.BridgeConstants;
import jsbridge.BridgeHandler;
import jsbridge.BridgeResponder;
import jsbridge.ClientCaller;
import webviewclient.BridgeWebViewClientListener;

/**
 * A WebView that talks to its page through the bridge script (assets/WebViewJavascriptBridge.js).
 * The page calls a native handler by queueing the message and loading yy://__QUEUE_MESSAGE__/;
 * the web view then asks for the queue (_fetchQueue) and the page hands it back as
 * yy://return/_fetchQueue/[messages]. Native calls and answers go to the page through
 * _handleMessageFromNative. Messages sent before the first page finished wait in the startup list.
 */
public class BridgeWebView extends WebView {
    private static final String RETURN_PREFIX = "yy://return/";
    private static final String FETCH_QUEUE = "_fetchQueue";

    private final Map<String, BridgeResponder> responseCallbacks = new HashMap<>();
    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private List<ClientCaller> startupMessage = new ArrayList<>();
    private long uniqueId = 0;
    private final BridgeWebViewClient bridgeClient;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bridgeClient = new BridgeWebViewClient(this);
        setWebViewClient(bridgeClient);
    }

    public List<ClientCaller> getStartupMessage() {
        return startupMessage;
    }

    public void setStartupMessage(List<ClientCaller> startupMessage) {
        this.startupMessage = startupMessage;
    }

    public void setBridgeWebViewClientListener(BridgeWebViewClientListener listener) {
        bridgeClient.setListener(listener);
    }

    /** The page may call handlerName; the handler answers through its responder. */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    /** Calls the page's handler handlerName with data; the page's answer goes to responder. */
    public void callHandler(String handlerName, String data, BridgeResponder responder) {
        ClientCaller message = new ClientCaller();
        message.handlerName = handlerName;
        message.data = data;
        if (responder != null) {
            String callbackId = "JAVA_CB_" + (++uniqueId) + "_" + System.currentTimeMillis();
            responseCallbacks.put(callbackId, responder);
            message.callbackId = callbackId;
        }
        queueMessage(message);
    }

    private void queueMessage(ClientCaller message) {
        if (startupMessage != null) {
            startupMessage.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    /** Hands one message to the page's bridge script. */
    public void dispatchMessage(ClientCaller message) {
        // the JSON goes inside a single-quoted script string
        String json = message.toJson().replace("\\", "\\\\").replace("'", "\\'")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        final String script = "javascript:" + BridgeConstants.bridgeName + "._handleMessageFromNative('" + json + "');";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(script);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(script);
                }
            });
        }
    }

    /** The page has queued messages (yy://__QUEUE_MESSAGE__/): ask it for them. */
    public void flushMessageQueue() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        responseCallbacks.put(FETCH_QUEUE, new BridgeResponder() {
            @Override
            public void respond(String data) {
                receiveMessages(data);
            }
        });
        loadUrl("javascript:" + BridgeConstants.bridgeName + "." + FETCH_QUEUE + "();");
    }

    /** yy://return/FUNCTION/DATA: the page's answer to the native request FUNCTION. */
    public void handleReturnUrl(String url) {
        String rest = url.substring(RETURN_PREFIX.length());
        int slash = rest.indexOf('/');
        String function = slash < 0 ? rest : rest.substring(0, slash);
        String data = slash < 0 ? "" : rest.substring(slash + 1);
        BridgeResponder responder = responseCallbacks.remove(function);
        if (responder != null) {
            responder.respond(data);
        }
    }

    /** The page's queued messages: answers to native calls, and calls of native handlers. */
    private void receiveMessages(String data) {
        List<ClientCaller> messages;
        try {
            messages = ClientCaller.toArrayList(data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (messages == null) {
            return;
        }
        for (ClientCaller message : messages) {
            if (message.responseId != null) {
                BridgeResponder responder = responseCallbacks.remove(message.responseId);
                if (responder != null) {
                    responder.respond(message.responseData);
                }
                continue;
            }
            final String callbackId = message.callbackId;
            BridgeResponder responder = new BridgeResponder() {
                @Override
                public void respond(String answer) {
                    if (callbackId != null) {
                        ClientCaller response = new ClientCaller();
                        response.responseId = callbackId;
                        response.responseData = answer;
                        queueMessage(response);
                    }
                }
            };
            BridgeHandler handler = message.handlerName == null ? null : messageHandlers.get(message.handlerName);
            if (handler != null) {
                handler.handle(message.data, responder);
            }
        }
    }
}
