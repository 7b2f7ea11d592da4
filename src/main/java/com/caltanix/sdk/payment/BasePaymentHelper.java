/*
 * Base for payment helper modules: it gives empty lifecycle and activity-result handlers, so
 * subclasses override only what they need. Each subclass must supply initialize, canMakePurchases
 * and createBaseDateToBiPayment. helperInitialized and helperConfig are shared state for
 * subclasses to set.
 */
package com.caltanix.sdk.payment;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.google.gson.JsonObject;

import java.util.Map;

import org.json.JSONObject;

public abstract class BasePaymentHelper extends BaseModule {
    protected boolean helperInitialized;
    protected JSONObject helperConfig;

    protected abstract JsonObject createBaseDateToBiPayment(String orderGUID, Object extension);

    public void onPayment(Map<String, String> extraInfo) {}

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public abstract void initialize(JSONObject config) throws Exception;

    public abstract boolean canMakePurchases();

}
