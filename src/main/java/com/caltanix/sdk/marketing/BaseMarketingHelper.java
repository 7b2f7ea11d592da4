package com.caltanix.sdk.marketing;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

/**
 * Base of the helpers that CGMarketing loads by name from its "adapters" list; CGMarketing passes
 * every lifecycle and event call of BaseModule on to them. Each helper says where its logs go.
 */
public abstract class BaseMarketingHelper extends BaseModule {

    /** The helper's own block of the marketing config, kept by the helper that reads it later. */
    public JSONObject helperConfig;

    public boolean helperInitialized;

    public abstract void traceRum(CGNormalReportLog log);
}
