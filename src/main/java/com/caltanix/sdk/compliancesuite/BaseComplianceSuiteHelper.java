package com.caltanix.sdk.compliancesuite;

import com.caltanix.sdk.BaseModule;

import org.json.JSONObject;

/**
 * Base for the compliance helpers (custom_cmp, minor_privacy, ump) that CGCompliancesuite loads,
 * one per configured adapter. Lifecycle hooks stay no-ops unless a helper overrides them.
 */
public abstract class BaseComplianceSuiteHelper extends BaseModule {

    @Override
    public abstract void initialize(JSONObject configData) throws Exception;
}
