/*
 * Holds the web_url value from a base config reply, and toString prints only that value.
 */
package com.caltanix.sdk.social.daldazo.model.response;

import com.caltanix.sdk.proguardkeep.Proguard;

public class GetBaseConfigResponse implements Proguard {
    public GetBaseConfigResponse() {
    }

    public String web_url;

    @Override
    public String toString() {
        return "GetBaseConfigResponse{" +
                "web_url='" + web_url + '\'' +
                '}';
    }
}
