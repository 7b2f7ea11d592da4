package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;

/**
 * Callback that receives the result of a session request.
 */
public interface SessionCallback {

    /**
     * Callback for success case
     * @param session session details
     */
    void onSuccess(CGSessionBase session);


    /**
     * Callback for failure case
     * @param error error details
     */
    void onFailed(CGError error);
}
