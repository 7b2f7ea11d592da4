/*
 * Holds one login session's state and account identity, and derives from them whether the session
 * counts as opened and whether it is still active. setState records when the session first becomes
 * Active, and isActive checks expireOn, in seconds, against the wall clock in milliseconds.
 * clear() resets the fields and deletes the stored "account_session" entry. Subclasses supply the
 * JSON form and the save step.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.io.Serializable;

/**
 * A login session: the fields and states of CGSessionOld, with the accessors the account code
 * calls. expireOn is in seconds; a session is active while it is Active and not expired.
 */
public abstract class CGSessionBase implements Serializable {

    /**
     * A fixed id lets a serialized session be read back by this class as long as its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 7421096634182621219L;

    public enum State {
        Closed,
        Opened,
        Active
    }

    private boolean isFromCache = false;
    private State state = State.Closed;
    private CGAccountType accountType;
    private long expireOn;
    private long firstLoginMillis;
    private String fpid;
    private String sessionKey;
    private String email;
    private String csc;
    private String mobile;
    private String snsId;
    private String snsPlatform;
    private String snsName;
    private String snsAccessToken;

    public abstract String toJsonString();

    protected abstract void save();

    public boolean isActive() {
        // The clock is cut down to whole seconds before the comparison, and the expiry time itself
        // already counts as expired. With expireOn 1000, 999500 ms gives 999 and the session is
        // active. 1000000 ms gives 1000, which is not greater, so the session is inactive.
        return state == State.Active && expireOn > System.currentTimeMillis() / 1000L;
    }

    public boolean isOpened() {
        // Both Opened and Active count as opened, so a session can be opened without being active.
        return state != State.Closed;
    }

    /**
     * Forgets the account: every field is reset, the state is Closed and the stored session is
     * wiped, so a logout holds at the next start.
     */
    protected void clear() {
        // The field is set directly instead of through setState, so no login time is recorded
        // here.
        state = State.Closed;
        accountType = null;
        // A zero expiry keeps isActive false until a new expiry is set. A zero firstLoginMillis
        // lets the next setState(Active) record a fresh login time.
        expireOn = 0;
        firstLoginMillis = 0;
        fpid = null;
        sessionKey = null;
        email = null;
        csc = null;
        mobile = null;
        snsId = null;
        snsPlatform = null;
        snsName = null;
        snsAccessToken = null;
        // The stored copy is deleted through the active context. isFromCache is not changed here.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "account_session");
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        // Only the first switch to Active records the time, and later Active calls keep it. After
        // clear() resets the value to 0, the next Active records it again.
        if (state == State.Active && firstLoginMillis == 0) {
            firstLoginMillis = System.currentTimeMillis();
        }
        this.state = state;
    }

    public boolean isFromCache() {
        return isFromCache;
    }

    public void setFromCache(boolean fromCache) {
        isFromCache = fromCache;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public long getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }

    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSnsId() {
        return snsId;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    public String getSnsName() {
        return snsName;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }
}
