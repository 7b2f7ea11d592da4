package com.caltanix.sdk;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * A typed result, or a CGSDKError (the newer error carrying uniCode/uniMsg).
 */
public interface CGResultCallbackV2<T> extends Proguard {
    void onSuccess(T result);

    void onFailed(CGSDKError error);
}
