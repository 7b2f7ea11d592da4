package com.caltanix.sdk.compliancesuite.customcmp.model;

/**
 * How the player left the custom CMP: accept all, reject all, or keep the choices made element
 * by element.
 */
public enum CustomCMPCommitAction {
    AcceptAll(0),
    RejectAll(1),
    UserSelection(2),
    ;

    private final int action;

    CustomCMPCommitAction(int action) {
        this.action = action;
    }

    /**
     * The action with the given code, or null for an unknown code.
     */
    public static CustomCMPCommitAction intToAction(int action) {
        for (CustomCMPCommitAction value : values()) {
            if (value.action == action) {
                return value;
            }
        }
        return null;
    }
}
