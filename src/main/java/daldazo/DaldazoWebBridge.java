/*
 * One process-wide object links a CGSWebView page and the game in both directions. attach stores
 * the view and registers onWebCall on the web-to-game channel. callWeb sends a request on the
 * game-to-web channel and turns the page's JSON answer into a WebCallResponse for the caller's
 * callback. A page call is parked in pendingWebCalls under a new numeric id and handed to the
 * CallGameCallback; the game completes it later through handleWebCallResponse with that id. Every
 * failure in either direction is a WebCallResponse built by failure.
 */
package daldazo;

import com.caltanix.sdk.social.daldazo.DALDAZOConstants;
import com.caltanix.sdk.webview.CGSWebView;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jsbridge.BridgeHandler;
import jsbridge.BridgeResponder;
import listener.CGSIDWebCallback;
import listener.CallGameCallback;
import logging.Logger2;
import webcall.WebCallRequest;
import webcall.WebCallResponse;

/**
 * The game's calls into the open Daldazo page (DALDAZO_Game_Web) and the page's calls into the
 * game (DALDAZO_Web_Game). A page call waits under its callback id until the game answers it.
 */
public class DaldazoWebBridge {
    private static final String TAG = "DaldazoWebBridge";
    private static final DaldazoWebBridge INSTANCE = new DaldazoWebBridge();

    /**
     * A concurrent map, so onWebCall can add entries and handleWebCallResponse can remove them
     * from different threads without a lock.
     */
    private final Map<String, BridgeResponder> pendingWebCalls = new ConcurrentHashMap<>();
    /**
     * Ids start at "1" and grow by one per accepted page call ("1", "2", ...). detach clears the
     * map but not the counter, so an id is not handed out again after a new attach.
     */
    private final AtomicInteger nextCallbackId = new AtomicInteger(1);
    private CGSWebView webView;
    private CallGameCallback callGameCallback;

    private DaldazoWebBridge() {
    }

    public static DaldazoWebBridge getInstance() {
        return INSTANCE;
    }

    public void attach(CGSWebView view) {
        webView = view;
        // Attaching a second view replaces webView; the handler is registered on each view passed
        // in.
        view.registerHandler(DALDAZOConstants.DALDAZO_WEB_CALL_GAME_CHANNEL, new BridgeHandler() {
            @Override
            public void handle(String data, BridgeResponder responder) {
                onWebCall(data, responder);
            }
        });
    }

    /**
     * Calls still waiting for the game are dropped with the page.
     */
    public void detach() {
        // After this, callWeb fails at once, and a game answer to a dropped call finds no entry
        // and is only logged.
        webView = null;
        pendingWebCalls.clear();
    }

    public void setCallGameCallback(CallGameCallback callback) {
        callGameCallback = callback;
    }

    /**
     * Without an open page the callback gets a failure response at once.
     */
    public void callWeb(final WebCallRequest request, final CGSIDWebCallback callback) {
        if (webView == null || request == null) {
            // The callback must not be null. With a null request it gets back that null request
            // and the message "invalid request".
            callback.onCallDALDAZOWebCallback(request, failure(request == null ? "invalid request" : "DALDAZO page is not open"));
            return;
        }
        webView.callHandler(DALDAZOConstants.DALDAZO_GAME_CALL_WEB_CHANNEL, request.toJsonString(), new BridgeResponder() {
            @Override
            public void respond(String data) {
                WebCallResponse response = WebCallResponse.fromJson(data);
                // When the page's data does not parse into a response, the raw data goes into the
                // message: an answer of abc gives "invalid response: abc".
                callback.onCallDALDAZOWebCallback(request, response != null ? response : failure("invalid response: " + data));
            }
        });
    }

    /**
     * An id that is unknown or already answered is only logged.
     */
    public void handleWebCallResponse(String callbackId, WebCallResponse response) {
        // remove, not get, so each id is answered at most once; a second answer under the same id
        // takes the logging branch.
        BridgeResponder responder = callbackId == null ? null : pendingWebCalls.remove(callbackId);
        if (responder == null) {
            Logger2.info(TAG, "handleWebCallResponse", "no pending web call " + callbackId);
            return;
        }
        // A null response from the game still answers the page, with the failure "invalid
        // response".
        responder.respond((response != null ? response : failure("invalid response")).toJsonString());
    }

    private void onWebCall(String data, BridgeResponder responder) {
        WebCallRequest request = WebCallRequest.fromJson(data);
        // Checked before an id is taken, so a rejected call never sits in pendingWebCalls.
        if (callGameCallback == null || request == null) {
            responder.respond(failure(request == null ? "invalid request" : "game has no call handler").toJsonString());
            return;
        }
        String callbackId = String.valueOf(nextCallbackId.getAndIncrement());
        // Stored before the game is called, so a game that answers synchronously inside
        // onCallGameCallback finds the responder.
        pendingWebCalls.put(callbackId, responder);
        callGameCallback.onCallGameCallback(callbackId, request);
    }

    private static WebCallResponse failure(String message) {
        WebCallResponse response = new WebCallResponse();
        // "0" marks failure; the error object is {"msg": message}.
        response.success = "0";
        JsonObject error = new JsonObject();
        error.add("msg", new JsonPrimitive(message));
        response.error = error;
        return response;
    }
}
