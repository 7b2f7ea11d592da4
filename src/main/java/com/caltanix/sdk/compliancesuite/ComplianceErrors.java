/*
 * Builds CGError values for codes 3372, 3373 and 3374 through CGError.createUnKnowError, with null
 * as the second argument. The named methods each return one of these codes: consent update 3372,
 * form dismissal 3373, not initialized 3374.
 */
package com.caltanix.sdk.compliancesuite;

import com.caltanix.sdk.CGError;

public class ComplianceErrors {
    public static CGError createUnknownError3374() {
        return CGError.createUnKnowError(3374, null);
    }

    public static CGError createUnknownError3372() {
        return CGError.createUnKnowError(3372, null);
    }

    public static CGError createUnknownError3373() {
        return CGError.createUnKnowError(3373, null);
    }

    // The names CGUmpHelper calls, one for each code above.
    public static CGError consentInfoUpdateError() {
        return createUnknownError3372();
    }

    public static CGError formDismissError() {
        return createUnknownError3373();
    }

    public static CGError notInitializedError() {
        return createUnknownError3374();
    }
}
