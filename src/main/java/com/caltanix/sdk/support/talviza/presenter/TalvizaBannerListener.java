package com.caltanix.sdk.support.talviza.presenter;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The game's side of the Talviza banner's events (CGTalvizaHelper keeps the one the wrapper sets).
 */
public interface TalvizaBannerListener extends Proguard {
    void onBannerShow();

    void onBannerOpenTalviZaViewClicked();
}
