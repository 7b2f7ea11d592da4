package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The region whose removal rules apply to an account, as an int in removal requests.
 */
public enum CGAccountRegion implements Proguard {
    Global(0),
    China(1);

    private final int code;

    CGAccountRegion(int code) {
        this.code = code;
    }

    public static CGAccountRegion getRegion(int code) {
        return code == China.code ? China : Global;
    }

    public static int regionToInt(CGAccountRegion region) {
        return region == null ? Global.code : region.code;
    }
}
