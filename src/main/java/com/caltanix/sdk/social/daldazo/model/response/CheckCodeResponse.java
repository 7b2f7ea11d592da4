package com.caltanix.sdk.social.daldazo.model.response;

import com.caltanix.sdk.proguardkeep.Proguard;

public class CheckCodeResponse implements Proguard {
    public CheckCodeResponse() {
    }

    /**
     * Only daldazo has a field, so any other key in the reply has nowhere to land.
     */
    public String daldazo;

    @Override
    public String toString() {
        return "CheckCodeResponse{" +
                "daldazo='" + daldazo + '\'' +
                '}';
    }
}
