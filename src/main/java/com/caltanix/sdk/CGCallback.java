package com.caltanix.sdk;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

/**
 * The SDK's general result callback: a JSON result, or a CGError.
 */
public interface CGCallback extends Proguard {
    void onSuccess(JSONObject result);

    void onError(CGError error);
}
