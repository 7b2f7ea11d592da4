/*
 * Keeps one process-wide account info object in a volatile static field, so a set or clear on one
 * thread is seen by all threads. request answers from that cache when it can and otherwise asks
 * CGAccount.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * 账号信息单例，方便全局获取账号信息
 */
public final class AccountInfoHolder implements Proguard {
    private static volatile CGAccountInfo cached;

    private AccountInfoHolder() {}

    public static void set(CGAccountInfo set) {
        cached = set;
    }

    public static CGAccountInfo get() {
        return cached;
    }

    public static void clear() {
        cached = null;
    }

    public static void request(final CGAccount.AccountInfoCallback callback) {
        // The field is copied once, so a clear that runs between the check and the callback cannot
        // hand out null.
        final CGAccountInfo set = cached;
        if (set != null) {
            if (callback != null)
                callback.onAccountInfoCallback(set, null);
        } else {
            // On a cache miss the callback, null or not, is handed to CGAccount unchanged.
            CGAccount.getInstance().getAccountInfo(callback);
        }
    }
}
