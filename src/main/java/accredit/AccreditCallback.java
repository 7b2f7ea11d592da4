package accredit;

import com.caltanix.sdk.CGError;

/**
 * The outcome of an authorization step; a null error means it succeeded.
 */
public interface AccreditCallback {

    void callbackWithError(CGError error);
}
