/*
 * Describes the get_daldazo_abstract call, which looks up the account summary for one daldazo
 * value. The single constructor fills all three fields, so each instance carries the caller's
 * value plus the game id and platform of that moment, and requestData hands back the object
 * itself.
 */
package com.caltanix.sdk.social.daldazo.model.request;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.network.client.BaseNetworkRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.social.daldazo.model.DALDAZOUserInfo;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

public class GetDALDAZOAbstractRequest extends BaseNetworkRequest<DALDAZOUserInfo> implements Proguard {
    /**
     * daldazo comes from the caller, while game_id and os are read here at construction. The reply
     * is parsed straight into DALDAZOUserInfo.
     */
    public GetDALDAZOAbstractRequest(String daldazo) {
        this.daldazo = daldazo;
        this.game_id = ContextConstantUtils.getGameId();
        this.os = RuntimeConstantsUtils.getPlatform();
    }

    public String daldazo;
    public String game_id;
    public String os;

    @Override
    protected String action() {
        return "daldazo.api.account.get_daldazo_abstract";
    }

    @Override
    protected Object requestData() {
        return this;
    }

    @Override
    protected Class<DALDAZOUserInfo> responseType() {
        return DALDAZOUserInfo.class;
    }
}
