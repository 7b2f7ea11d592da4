package com.caltanix.sdk.api;

/**
 * What the minor-privacy module offers the account module: the player's age and consent state.
 */
public interface CGMinorPrivacyService {

    void setMinorPrivacyInfo(int adultStatus, int agePhase, int consentStatus);

    void clearMinorPrivacyInfo();
}
