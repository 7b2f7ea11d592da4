package listener;

import com.caltanix.sdk.social.daldazo.model.DALDAZOUserInfo;

/**
 * Hears the Daldazo info when polling finds it changed.
 */
public interface CGSIDInfoUpdatedListener {
    void onDALDAZOInfoUpdated(DALDAZOUserInfo daldazoUserInfo);
}
