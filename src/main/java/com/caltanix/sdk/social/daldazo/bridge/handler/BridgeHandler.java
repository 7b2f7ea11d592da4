/*
 * Single-method contract for a bridge action: read the JSON argument, answer through the
 * responder.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import com.google.gson.JsonObject;

import jsbridge.BridgeResponder;

public interface BridgeHandler {
    void handle(JsonObject arg, BridgeResponder responder);
}
