/*
 * Dispatches actions coming from the web page's bridge to native handlers. The constructor builds
 * one map from action selector to handler. Callers first run resolve to turn a page's action name
 * into a selector. That step maps the past-tense delete and unbind names onto the selectors
 * registered here. Then send looks the selector up and passes the params and responder to that
 * handler. A selector with no handler gets an error through the responder instead, so an unknown
 * action still gets an answer.
 */
package messaging;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.social.daldazo.DALDAZOConstants;
import com.caltanix.sdk.social.daldazo.bridge.handler.BridgeHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.CheckBindStatusHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.CloseLoadingHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.CloseWebViewHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.GetDaldazoInfoHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.GetDeviceInfoHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.GetFpcsHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.GetGameInfoHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.GetScreenInfoHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.GetSdkInfoHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.GetWebProtocolInfoHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.OpenUrlHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.RefreshWebUrlHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.SwitchAccountHandler;
import com.caltanix.sdk.social.daldazo.bridge.handler.TryBindHandler;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import jsbridge.BridgeResponder;
import webbridge.CallbackUtil;

/**
 * Routes the Daldazo page's actions (on DALDAZO_Web_Sdk and CG_Web_Sdk) to their handlers. The
 * page reports a deleted or unbound account as "deletedDALDAZO" / "unbindedDALDAZO"; those resolve
 * to the delete and unbind selectors the bind-status handler acts on.
 */
public class MessageRouter {

    /**
     * Filled only in the constructor and only read afterwards, by send.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();

    public MessageRouter() {
        handlers.put(DALDAZOConstants.ACTION_CLOSE_WEBVIEW, new CloseWebViewHandler());
        handlers.put(DALDAZOConstants.ACTION_CLOSE_LOADING, new CloseLoadingHandler());
        handlers.put(DALDAZOConstants.ACTION_GET_SDK_INFO, new GetSdkInfoHandler());
        handlers.put(DALDAZOConstants.ACTION_GET_DEVICE_INFO, new GetDeviceInfoHandler());
        handlers.put(DALDAZOConstants.ACTION_GET_GAME_INFO, new GetGameInfoHandler());
        handlers.put(DALDAZOConstants.ACTION_GET_SCREEN_INFO, new GetScreenInfoHandler());
        handlers.put(DALDAZOConstants.ACTION_GET_DALDAZO_INFO, new GetDaldazoInfoHandler());
        handlers.put(DALDAZOConstants.ACTION_GET_WEB_PROTOCOL_INFO, new GetWebProtocolInfoHandler());
        handlers.put(DALDAZOConstants.ACTION_GET_FPCS, new GetFpcsHandler());
        handlers.put(DALDAZOConstants.ACTION_OPEN_URL, new OpenUrlHandler());
        handlers.put(DALDAZOConstants.ACTION_REFRESH_WEB_URL, new RefreshWebUrlHandler());
        handlers.put(DALDAZOConstants.ACTION_CHANGE_DALDAZO, new SwitchAccountHandler());
        // One handler instance serves register, login and bind-login, so any state it keeps is
        // shared by all three actions.
        TryBindHandler tryBind = new TryBindHandler();
        handlers.put(DALDAZOConstants.ACTION_REGISTER_DALDAZO, tryBind);
        handlers.put(DALDAZOConstants.ACTION_LOGIN_DALDAZO, tryBind);
        handlers.put(DALDAZOConstants.ACTION_BIND_LOGIN_DALDAZO, tryBind);
        // One class handles both delete and unbind, so each instance is told which of the two
        // selectors it serves.
        handlers.put(DALDAZOConstants.ACTION_DELETE_DALDAZO, new CheckBindStatusHandler(DALDAZOConstants.ACTION_DELETE_DALDAZO));
        handlers.put(DALDAZOConstants.ACTION_UNBIND_DALDAZO, new CheckBindStatusHandler(DALDAZOConstants.ACTION_UNBIND_DALDAZO));
    }

    /**
     * The selector of an action received on a channel; both channels share the same actions.
     */
    public String resolve(String channel, String action) {
        // The channel is never consulted. For example, "deletedDALDAZO" on either channel resolves
        // to the delete selector. Any other action, null included, passes through unchanged.
        if (DALDAZOConstants.ACTION_DELETED_DALDAZO.equals(action)) {
            return DALDAZOConstants.ACTION_DELETE_DALDAZO;
        }
        if (DALDAZOConstants.ACTION_UNBINDED_DALDAZO.equals(action)) {
            return DALDAZOConstants.ACTION_UNBIND_DALDAZO;
        }
        return action;
    }

    /**
     * An unknown selector is answered with DALDAZO_INVALID_PARAMS.
     */
    public void send(String selector, JsonObject params, BridgeResponder responder) {
        // Selectors must already be resolved. A raw page name that resolve would rewrite reaches
        // no handler here unless it is itself a key.
        BridgeHandler handler = handlers.get(selector);
        if (handler == null) {
            CGSDKError error = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_INVALID_PARAMS);
            // The rejected selector goes into the error's context so the page can tell which
            // action failed. The return that follows keeps the missing handler from being called.
            error.setUniContext("unknown action: " + selector);
            CallbackUtil.callbackError(responder, error);
            return;
        }
        // From here the handler owns the reply; send itself does not answer on this path.
        handler.handle(params, responder);
    }
}
