package com.caltanix.sdk;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * A typed result, or a CGError.
 */
public interface CGResultCallback<T> extends Proguard {
    void onSuccess(T result);

    void onFailed(CGError error);
}
