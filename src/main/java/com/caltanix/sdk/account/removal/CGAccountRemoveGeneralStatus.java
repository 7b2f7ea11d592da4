package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Where an account stands in removal, as the passport's remove_user.code_general gives it;
 * -99 stands for an unknown state.
 */
public enum CGAccountRemoveGeneralStatus implements Proguard {
    Unknown(-99),
    Normal(0),
    Removing(1);

    private final int code;

    CGAccountRemoveGeneralStatus(int code) {
        this.code = code;
    }

    public static int statusToInt(CGAccountRemoveGeneralStatus status) {
        return status == null ? Unknown.code : status.code;
    }

    public static CGAccountRemoveGeneralStatus getStatusFromInt(int code) {
        for (CGAccountRemoveGeneralStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return Unknown;
    }
}
