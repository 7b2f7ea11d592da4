package listener;

import com.caltanix.sdk.error.CGSDKError;

/**
 * Receives the outcome of opening the Daldazo page.
 */
public interface OpenWebPageCallback {
    void onOpenDALDAZOWebPageFailed(CGSDKError cgsdkError);

    void onOpenDALDAZOWebPageSuccess();
}
