package com.caltanix.sdk.account;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * What the game should do after a Play Games prior login found the cached account and the Play
 * Games account apart; the id goes to the game in OnSwitchPGSAccountStatus.
 */
public enum CGSwitchAccountStatus implements Proguard {
    NEED_SHOW_LOGIN_UI(0),
    SHOULD_LOGIN_CACHE(1),
    USER_CHOOSE_SWITCH_PGS(2),
    PCG_CONFLICT_SHOULD_LOGIN_CACHE(3);

    private final int id;

    CGSwitchAccountStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
