package com.caltanix.sdk.account.removal.cn;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The step a China-flow account deletion resumes from, as an int in the deletion response.
 */
public enum CGSRemoveAccountProcess implements Proguard {
    continueDeleteFromShowingTerms;

    public static CGSRemoveAccountProcess intToAccountProcess(int process) {
        return continueDeleteFromShowingTerms;
    }
}
