/*
 * Abstract base for advertising helpers: subclasses must supply initialization from a JSON config,
 * preloading keyed by duty and ad unit id, and a delegate. The direct load, check and show calls,
 * both delegate setters and every lifecycle hook are left as empty defaults for subclasses to
 * override.
 */
package com.caltanix.sdk.advertising;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;

import org.json.JSONObject;

public abstract class BaseAdvertisingHelper extends BaseModule {
    protected boolean helperInitialized;
    protected JSONObject helperConfig;

    @Override
    public abstract void initialize(JSONObject config) throws Exception;

    public abstract void preloadAd(CGAdvertising.CGAdvertisingDuty ad_duty, String adUnitId, int amount);

    public abstract boolean hasPreAdLoaded(CGAdvertising.CGAdvertisingDuty ad_duty, String adUnitId);

    public abstract void showPreAd(CGAdvertising.CGAdvertisingDuty ad_duty, String adUnitId);


    /**
     * Does nothing here, so direct loading, checking and showing take effect only in a subclass
     * that overrides these three methods.
     */
    public void loadAd(AdOperations adOperations, String adUnitId) {

    }

    /**
     * Returns false unless overridden, so a helper that only preloads reports every ad unit as not
     * loaded.
     */
    public boolean isAdLoaded(AdOperations adOperations, String adUnitId) {
        return false;
    }

    public void showAd(AdOperations adOperations, String adUnitId) {

    }

    protected abstract CGAdDelegate getDelegate();

    public void setDelegate(CGAdDelegate delegate) {}

    public void setPreLoadAdDelegate(CGPreLoadAdDelegate delegate) {}

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
