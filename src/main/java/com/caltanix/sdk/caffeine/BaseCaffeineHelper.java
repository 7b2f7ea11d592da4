/*
 * Base type for push helpers that CGCaffeine loads by reflection, initializes with their own
 * config, and notifies on start, resume and user login through no-op defaults.
 */
package com.caltanix.sdk.caffeine;

import encoded.strings.StringTable;

import java.util.Locale;

import org.json.JSONObject;

public abstract class BaseCaffeineHelper {

    protected boolean initialized;
    protected JSONObject helperConfig;

    public JSONObject getHelperConfig() {
        return helperConfig;
    }

    /**
     * Removes a string-table entry from the simple class name and lowercases the rest.
     */
    public String getHelperName(){
        String className = this.getClass().getSimpleName();
        className = (className.replace(StringTable.get(529), ""));
        return className.toLowerCase(Locale.ROOT);
    }

    /**
     * Initializes the helper with its own config object.
     * */
    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isHelperInitialized() {
        return initialized;
    }

    public void onStart(){}
    public void onResume(){}

    public void onUserLogin(String uid){}
}
