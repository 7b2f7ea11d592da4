package com.caltanix.sdk.model.compliancesuite;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Age signals: user status, install id and significant date.<br><br>
 * <b>userStatus</b> defaults to <b>-1</b>.
 */
public class CGGlobalAgeSignals implements Proguard {

    /** User status; <b>-1</b> when unset. */
    private int userStatus = -1;

    /** Install id. */
    private String installID;

    /** Significant date, kept as a string. */
    private String significantDate;

    /**
     * Every field starts unset: userStatus is -1, and installID and significantDate are null.
     */
    public CGGlobalAgeSignals() {
    }

    public String getInstallID() {
        return installID;
    }

    public String getSignificantDate() {
        return significantDate;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setInstallID(String installID) {
        this.installID = installID;
    }

    public void setSignificantDate(String significantDate) {
        this.significantDate = significantDate;
    }

    /**
     * No range check here; any int, including -1, is stored as given.
     */
    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    @Override
    public String toString() {
        // Null strings print as 'null' inside the quotes.
        return "CGGlobalAgeSignals{" +
                "userStatus=" + userStatus +
                ", installID='" + installID + '\'' +
                ", significantDate='" + significantDate + '\'' +
                '}';
    }
}
