/*
 * Builds the check_code call. The caller fills cgs_code and cgs_social_id, os is read from the
 * platform when the object is created, and the object itself is handed over as the request data,
 * with CheckCodeResponse as the reply type.
 */
package com.caltanix.sdk.social.daldazo.model.request;

import com.caltanix.sdk.network.client.BaseNetworkRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.social.daldazo.model.response.CheckCodeResponse;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

public class CheckCodeRequest extends BaseNetworkRequest<CheckCodeResponse> implements Proguard {
    public CheckCodeRequest() {
    }

    public String cgs_code;

    public String os = RuntimeConstantsUtils.getPlatform();

    public String cgs_social_id;

    @Override
    protected String action() {
        return "daldazo.api.register.check_code";
    }

    @Override
    protected Object requestData() {
        return this;
    }

    @Override
    protected Class<CheckCodeResponse> responseType() {
        return CheckCodeResponse.class;
    }
}
