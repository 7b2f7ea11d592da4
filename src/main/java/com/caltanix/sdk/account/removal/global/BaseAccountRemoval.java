/*
 * Empty subclass of IdentityInfo whose protected constructor limits creation to subclasses and its
 * own package.
 */
package com.caltanix.sdk.account.removal.global;

import accountremoval.IdentityInfo;

public class BaseAccountRemoval extends IdentityInfo {

    protected BaseAccountRemoval() {
    }
}
