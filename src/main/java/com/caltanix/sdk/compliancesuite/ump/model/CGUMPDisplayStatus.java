package com.caltanix.sdk.compliancesuite.ump.model;

/**
 * Whether the UMP consent form has been shown to the player.
 */
public enum CGUMPDisplayStatus {
    AlreadyDisplayed(1),
    ;

    private final int status;

    CGUMPDisplayStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }
}
