package listener;

import com.caltanix.sdk.social.daldazo.api.DALDAZOAccountKey;

/**
 * Hears the Daldazo account's state changes (logged in, changed, logged out, unbound, deleted).
 */
public interface AccountKeyEventListener {
    void onDALDAZOAccountKeyEvent(DALDAZOAccountKey daldazoAccountKey);
}
