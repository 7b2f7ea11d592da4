/*
 * Acts as the single entry module for Firebase features: initialize reads an adapter list from its
 * config, turns each name into a helper singleton by reflection, initializes it with its own
 * config section, and keeps the ones that succeed. The Android lifecycle and activity-result calls
 * then fan out to every kept helper, so a helper whose initialize threw never gets callbacks. The
 * helper map is the state shared by initialize and the lifecycle methods, so those methods reach
 * no helper until initialize has run.
 */
package com.caltanix.sdk.firebase;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGFirebase extends BaseModule {
    private static final String LOG_TAG = CGFirebase.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "8.5.6.0", 0);

    /**
     * Keyed by lowercased adapter name; holds only helpers whose initialize returned without
     * throwing.
     */
    private Map<String, BaseFirebaseHelper> firebaseHelpers = new HashMap<>();

    private final static CGFirebase instance = new CGFirebase();
    private static CGLogUtil mLogUtil = new CGLogUtil("firebase", LOG_TAG);

    private CGFirebase(){}

    public static CGFirebase getInstance() { return instance; }

    /**
     * Builds the class name from the adapter name and calls its static getInstance by reflection.
     * Example: "dynamiclink" resolves to
     * com.caltanix.sdk.firebase.dynamiclink.CGDynamiclinkHelper. An empty name throws at
     * charAt(0).
     */
    private BaseFirebaseHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String name = helperName.toLowerCase(Locale.ROOT);
        return (BaseFirebaseHelper) ReflectionUtils.invokeStaticMethod(String.format(Locale.getDefault(), "com.caltanix.sdk.firebase.%s.CG%c%sHelper", name, Character.toUpperCase(name.charAt(0)), name.substring(1)), "getInstance", null);
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(), "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // Read outside the per-adapter try, so a missing or non-array adapters entry makes the
        // whole initialize throw before any helper is set up.
        JSONArray adapters = config.getJSONArray("adapters");

        for (int i = 0; i < adapters.length(); i++) {
            try {
                String name = adapters.getString(i).toLowerCase(Locale.ROOT);
                // The section key is the lowercased name, so adapter "DynamicLink" reads the
                // section "dynamiclink" and resolves the helper in package dynamiclink.
                JSONObject adapter = config.getJSONObject(name);
                BaseFirebaseHelper helper = getHelper(name);
                helper.initialize(adapter);
                // Stored only after initialize succeeds; a repeated name re-runs initialize and
                // overwrites the same key.
                firebaseHelpers.put(name, helper);
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("firebase [%s] Module initialize failed", adapters.getString(i).toLowerCase(Locale.ROOT))).build());
            }
        }

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + firebaseHelpers.keySet()).build());

        // Left unchanged when the adapter array is empty or every adapter failed.
        if (firebaseHelpers.size() > 0) {
            moduleInitialized = true;
        }
    }

    @Override
    public void onResume() {
        // HashMap iteration order is unspecified, so helpers must not rely on being called in any
        // particular order here or in the other lifecycle methods.
        for (String key : firebaseHelpers.keySet()) {
            firebaseHelpers.get(key).onResume();
        }
    }

    @Override
    public void onPause() {
        for (String key : firebaseHelpers.keySet()) {
            firebaseHelpers.get(key).onPause();
        }
    }

    @Override
    public void onStop() {
        for (String key : firebaseHelpers.keySet()) {
            firebaseHelpers.get(key).onStop();
        }
    }

    @Override
    public void onStart() {
        for (String key : firebaseHelpers.keySet()) {
            firebaseHelpers.get(key).onStart();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : firebaseHelpers.keySet()) {
            firebaseHelpers.get(key).onActivityResult(requestCode, resultCode, data);
        }
    }
}
