/*
 * Lists the display states of the custom CMP, each paired with a fixed integer code from 0 to 3.
 */
package com.caltanix.sdk.compliancesuite.customcmp.model;

/**
 * Display status of the custom CMP
 */
public enum CustomCMPStatus {
    Error(0),
    NotDisplayed(1),
    ForcedDisplay(2),
    AlreadyDisplay(3),
    ;


    /**
     * Integer code of the state: Error 0, NotDisplayed 1, ForcedDisplay 2, AlreadyDisplay 3.
     */
    private final int status;

    CustomCMPStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }
}
