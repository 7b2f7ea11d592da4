package com.caltanix.sdk.utils.language.model;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Base of every downloaded language pack. The pack's own strings are the fields of a subclass,
 * filled by Gson from the pack JSON; these three fields say which pack it is and key it in the
 * local database.
 */
public class BaseLanguageModel implements Proguard {
    private String languageCode;
    private String model;
    private String languageMd5;

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLanguageMd5() {
        return languageMd5;
    }

    public void setLanguageMd5(String languageMd5) {
        this.languageMd5 = languageMd5;
    }
}
