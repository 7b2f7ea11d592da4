/*
 * Describes the get_base_config call, whose reply type GetBaseConfigResponse carries a web_url.
 * All three fields are filled by initializers when the object is built, so a new instance needs no
 * setup, and requestData returns the object itself as the data.
 */
package com.caltanix.sdk.social.daldazo.model.request;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.network.client.BaseNetworkRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.social.daldazo.DALDAZOConstants;
import com.caltanix.sdk.social.daldazo.model.response.GetBaseConfigResponse;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

public class GetBaseConfigRequest extends BaseNetworkRequest<GetBaseConfigResponse> implements Proguard {
    public GetBaseConfigRequest() {
    }

    public String game_id = ContextConstantUtils.getGameId();
    public String os = RuntimeConstantsUtils.getPlatform();
    /**
     * Copies DALDAZOConstants.WEB_VERSION as it stands at construction.
     */
    public String daldazo_sdk_version = DALDAZOConstants.WEB_VERSION;

    @Override
    protected String action() {
        return "daldazo.api.app_web.get_base_config";
    }

    @Override
    protected Object requestData() {
        return this;
    }

    @Override
    protected Class<GetBaseConfigResponse> responseType() {
        return GetBaseConfigResponse.class;
    }
}
