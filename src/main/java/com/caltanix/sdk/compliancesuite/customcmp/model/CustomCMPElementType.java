/*
 * Declares the two kinds of element a custom CMP holds, each paired with a fixed integer code.
 */
package com.caltanix.sdk.compliancesuite.customcmp.model;

/**
 * Element type of the custom CMP
 */
public enum CustomCMPElementType {
    Purpose(0),
    Vendor(1),
    ;

    /**
     * Integer code of the element: 0 for Purpose, 1 for Vendor.
     */
    private final int type;

    CustomCMPElementType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}
