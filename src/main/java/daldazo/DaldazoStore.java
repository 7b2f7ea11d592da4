package daldazo;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.daldazo.model.DALDAZOUserInfo;
import com.caltanix.sdk.utils.LocalStorageUtils;

/**
 * 本地存储。
 */
public class DaldazoStore {

    private DALDAZOUserInfo userInfo = new DALDAZOUserInfo();

    /**
     * Clears the in-memory info and both persisted keys.
     */
    public void clearStoredData() {
        userInfo.clear();
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CGSDK_DALDAZO");
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CGSDK_DALDAZO_social_id");
    }

    /**
     * When the in-memory daldazo is empty, it falls back to local storage and caches the result.
     */
    public String getDaldazo() {
        if (TextUtils.isEmpty(userInfo.daldazo)) {
            userInfo.daldazo = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CGSDK_DALDAZO", null);
        }
        return userInfo.daldazo;
    }

    public String getCgsPoints() {
        return userInfo != null ? userInfo.cgsPoints : null;
    }

    public String getSocialId() {
        return LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CGSDK_DALDAZO_social_id", null);
    }

    /**
     * Each read is also logged as a GET_DALDAZO_INFO event.
     */
    public DALDAZOUserInfo getUserInfo() {
        DaldazoEventLogger.getInstance().logEventJson("GET_DALDAZO_INFO", userInfo.toJsonString());
        return userInfo;
    }

    public void saveDaldazo(String daldazo) {
        userInfo.daldazo = daldazo;
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_DALDAZO", daldazo);
    }

    public void saveSocialId(String socialId) {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_DALDAZO_social_id", socialId);
    }

    /**
     * Replaces the held object, so the cached daldazo becomes whatever the new info carries.
     */
    public void setUserInfo(DALDAZOUserInfo userInfo) {
        this.userInfo = userInfo;
    }

}
