package com.caltanix.sdk.account;

public enum CGChannelLogoutReason {
    /**
     * 登出 原因: 反沉迷
     */
     ANTI_ADDICTION,

    /**
     * 登出 原因:其他
     */
     OTHER;

    /**
     * This extra semicolon only ends an empty body after the constants.
     */
    ;
}
