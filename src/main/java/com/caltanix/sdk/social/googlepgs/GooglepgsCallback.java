/*
 * Callback for an asynchronous result that is either plain success or a CGError.
 */
package com.caltanix.sdk.social.googlepgs;

import com.caltanix.sdk.CGError;

public interface GooglepgsCallback {
    void onSuccess();

    void onError(CGError error);
}
