package listener;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.social.daldazo.model.DALDAZOUserInfo;

/**
 * Receives the outcome of a Daldazo info request.
 */
public interface CgsidInfoRequestCallback {
    void onRequestDALDAZOInfoFailed(CGSDKError cgsdkError);

    void onRequestDALDAZOInfoSuccess(DALDAZOUserInfo daldazoUserInfo);
}
