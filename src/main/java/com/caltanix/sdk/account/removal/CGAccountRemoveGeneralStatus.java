package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Where an account stands in removal, as the passport's remove_user.code_general gives it;
 * -99 stands for an unknown state. The removal manager reads a missing stored code as 2, and
 * treats that apart from -99 (written on logout), so 2 must name a state: it is Removing here
 * (a guess), which lets a revoke reach the passport before the status was first asked for.
 */
public enum CGAccountRemoveGeneralStatus implements Proguard {
    Unknown(-99),
    Normal(1),
    Removing(2);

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
