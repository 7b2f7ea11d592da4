/*
 * Carries JSON messages in both directions between a CGSWebView and the SDK. bindWebView must run
 * first, because it stores the view that sendMessage needs; until then outgoing messages are
 * silently dropped. bindWebView also registers one handler for each incoming channel. Each
 * incoming message is parsed into an action and its params, routed by MessageRouter from the
 * channel name plus the action, and answered through the responder. The activity is held
 * statically through a weak reference, so getActivity can reach it without keeping it alive.
 */
package sdk.sidweb;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.social.daldazo.DALDAZOConstants;
import com.caltanix.sdk.social.daldazo.ui.DALDAZOActivity;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webviewutil.JsonUtils;
import com.google.gson.JsonObject;

import messaging.MessageRouter;
import daldazo.DaldazoEventLogger;
import logging.Logger2;
import jsbridge.BridgeHandler;
import jsbridge.BridgeResponder;
import webbridge.CallbackUtil;
import webbridge.JsonUtil;

import java.lang.ref.WeakReference;

public class WebSdkBridge {

    /**
     * Static and overwritten by every new bridge, so getActivity returns the activity of the most
     * recently constructed bridge, or null once that activity has been collected.
     */
    private static WeakReference<DALDAZOActivity> activityRef;
    private final MessageRouter messageRouter;
    private CGSWebView webView;

    public WebSdkBridge(DALDAZOActivity activity) {
        activityRef = new WeakReference<>(activity);
        messageRouter = new MessageRouter();
    }

    public static DALDAZOActivity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public void sendMessage(String type, JsonObject params, BridgeResponder responder) {
        if (webView != null) {
            JsonObject data = new JsonObject();
            data.addProperty("action", type);
            // A null params becomes an empty object, so the web side always receives a params
            // field.
            data.add("params", params == null ? new JsonObject() : params);

            String jsonString = data.toString();
            DaldazoEventLogger.getInstance().logEvent("SDK_SEND_MESSAGE_WEB", data);
            webView.callHandler(DALDAZOConstants.DALDAZO_SDK_CALL_WEB_CHANNEL, jsonString, responder);
        }
    }

    public void handleWebMessage(String handlerName, String data, BridgeResponder responder) {
        try {
            JsonObject object = JsonUtils.parseJsonObject(data);
            String action = JsonUtil.getJsonString(object, "action");
            // When params is missing, an empty object is used, so MessageRouter.send never gets a
            // null params.
            JsonObject params = object.has("params") ? object.getAsJsonObject("params") : new JsonObject();
            String selector = messageRouter.resolve(handlerName, action);
            messageRouter.send(selector, params, responder);
        } catch (Exception e) {
            CGSDKError error = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
            error.setUniContext(e.getMessage());
            Logger2.logError("RegisterMethodPresenter", "doAction", "error:", error);
            CallbackUtil.callbackError(responder, error);
        }
    }

    public void bindWebView(CGSWebView webView) {
        if (webView == null) return;
        this.webView = webView;
        webView.registerHandler(DALDAZOConstants.DALDAZO_WEB_CALL_SDK_CHANNEL, new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                DaldazoEventLogger.getInstance().logEventJson("SDK_RECEIVED_MESSAGE_FROM_WEB", data);
                handleWebMessage(DALDAZOConstants.DALDAZO_WEB_CALL_SDK_CHANNEL, data, responder);
            }
        });
        webView.registerHandler(DALDAZOConstants.CG_WEB_CALL_SDK_CHANNEL, new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                DaldazoEventLogger.getInstance().logEventJson("SDK_RECEIVED_MESSAGE_FROM_WEB", data);
                handleWebMessage(DALDAZOConstants.CG_WEB_CALL_SDK_CHANNEL, data, responder);
            }
        });
    }
}
