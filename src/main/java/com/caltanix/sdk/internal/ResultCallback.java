/*
 * Receives either the parsed JSON response or a CGError describing the failure.
 */
package com.caltanix.sdk.internal;

import com.caltanix.sdk.CGError;

import org.json.JSONObject;

public interface ResultCallback {
    void onSuccess(JSONObject response);

    void onFail(CGError error);
}
