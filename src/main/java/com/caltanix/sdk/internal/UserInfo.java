/*
 * Mutable record of the signed-in account and its game character, passed to modules on updates.
 * The update overloads each fill one group of fields. setUid also persists the uid. reset clears
 * the fields, wipes the stored recent server, level and VIP-level keys, and empties the session
 * key. toString serializes the non-empty fields as JSON.
 */
package com.caltanix.sdk.internal;

import common.strings.StringTable;

import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Proguard {
    private String accountType;
    private String email;
    private String gameServerId;
    private String gameUserId;
    private String gameUserName;
    private boolean isPaidUser;
    private String socialId;
    private String uidCreateTs;
    private String level;
    private String vipLevel;
    private boolean isNewUser = false;
    private String uid;

    /**
     * Both levels start from the same string-table value, since vipLevel copies level.
     */
    public UserInfo() {
        this.level = StringTable.get(1165);
        this.vipLevel = this.level;
    }

    /**
     * Starts both levels at "0". Unlike setUid, this constructor does not persist the uid.
     */
    public UserInfo(String uid) {
        this.level = "0";
        this.vipLevel = "0";
        this.uid = uid;
    }

    public String getAccountType() {
        return this.accountType;
    }

    public String getEmail() {
        return this.email;
    }

    public String getGameServerId() {
        return this.gameServerId;
    }

    public String getGameUserId() {
        return this.gameUserId;
    }

    public String getGameUserName() {
        return this.gameUserName;
    }

    public String getLevel() {
        return this.level;
    }

    public String getSocialId() {
        return this.socialId;
    }

    public String getUid() {
        return this.uid;
    }

    public String getUidCreateTs() {
        return this.uidCreateTs;
    }

    public String getVipLevel() {
        return this.vipLevel;
    }

    public boolean isIsNewUser() {
        return this.isNewUser;
    }

    public boolean isPaidUser() {
        return this.isPaidUser;
    }

    /**
     * Leaves uidCreateTs and the stored recent-user-id key as they are; only the three server and
     * level keys are wiped.
     */
    public void reset() {
        Log.d("UserInfo", "reset");
        this.uid = null;
        this.gameServerId = null;
        this.gameUserId = null;
        this.gameUserName = null;
        this.level = null;
        this.vipLevel = null;
        this.isPaidUser = false;
        this.accountType = null;
        this.socialId = null;
        this.email = null;
        this.isNewUser = false;
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_SERVERID");
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_LEVEL");
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_VIPLEVEL");
        // Sets the session key to an empty string rather than null.
        ContextConstantUtils.setSessionKey("");
    }

    public void setIsNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    /**
     * Saves to local storage before the field is assigned, so the stored value matches even when
     * uid is null.
     */
    public void setUid(String uid) {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", uid);
        this.uid = uid;
    }

    @Override
    public String toString() {
        JSONObject result = new JSONObject();
        try {
            if (!TextUtils.isEmpty(this.uid)) {
                result.put("uid", this.uid);
            }
            if (!TextUtils.isEmpty(this.gameServerId)) {
                result.put("gameServerId", this.gameServerId);
            }
            if (!TextUtils.isEmpty(this.gameUserId)) {
                result.put("gameUserId", this.gameUserId);
            }
            if (!TextUtils.isEmpty(this.gameUserName)) {
                result.put("gameUserName", this.gameUserName);
            }
            if (!TextUtils.isEmpty(this.level)) {
                result.put("level", this.level);
            }
            if (!TextUtils.isEmpty(this.vipLevel)) {
                result.put("vipLevel", this.vipLevel);
            }
            result.put("isPaidUser", this.isPaidUser);

            if (!TextUtils.isEmpty(this.accountType)) {
                result.put("accountType", this.accountType);
            }
            if (!TextUtils.isEmpty(this.socialId)) {
                result.put("socialId", this.socialId);
            }
            if (!TextUtils.isEmpty(this.email)) {
                result.put("email", this.email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Sets only the account type, social id and email, leaving uidCreateTs unchanged, unlike the
     * four-string overload.
     */
    public void update(String accountType, String socialId, String email, int eventType, int retryCount, boolean isSuccess) {

        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
    }

    /**
     * Overwrites all four fields, so nulls passed in clear them.
     */
    public void update(String accountType, String socialId, String email, String uidCreateTs) {

        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
        this.uidCreateTs = uidCreateTs;
    }

    /**
     * Replaces every game-side field at once, so any omitted value must be passed again or it
     * becomes null or false.
     */
    public void update(String gameServerId, String gameUserId, String gameUserName, String level, String vipLevel, boolean isPaidUser) {

        this.gameServerId = gameServerId;
        this.gameUserId = gameUserId;
        this.gameUserName = gameUserName;
        this.level = level;
        this.vipLevel = vipLevel;
        this.isPaidUser = isPaidUser;
    }
}
