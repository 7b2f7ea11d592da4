/*
 * Callback for an asynchronous result that is either a boolean or a CGError.
 */
package com.caltanix.sdk.social.googlepgs;

import com.caltanix.sdk.CGError;

public interface GooglepgsBoolCallback {
    void onSuccess(boolean flag);

    void onError(CGError error);
}
