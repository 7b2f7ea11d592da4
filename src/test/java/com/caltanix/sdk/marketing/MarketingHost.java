package com.caltanix.sdk.marketing;

import com.adjust.sdk.Adjust;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;

import host.GameHost;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * The game's side for the marketing and link tests: the host with the backend stand-in serving
 * config_set.json on this run's port, the SDK installed and a user logged in.
 */
public class MarketingHost {

    public final GameHost host = new GameHost();

    public MarketingHost start() throws Exception {
        return startThen();
    }

    /** Starts, plays lines before install (as the game's first calls), then installs and logs in. */
    public MarketingHost startThen(String... beforeInstall) throws Exception {
        resetSdk();
        host.start();
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/config_set.json")), StandardCharsets.UTF_8);
        host.backend.setConfigSet(new JSONObject(text.replaceAll("http://127\\.0\\.0\\.1:\\d+", host.backend.baseUrl())));
        host.play("CGSdkWrapper.setDelegate");
        for (String line : beforeInstall) {
            host.play(line);
        }
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGSdkWrapper.logUserLogin u1");
        return this;
    }

    public void stop() {
        host.backend.stop();
    }

    /** The last message the game received for handler, or null. */
    public static JSONObject last(String handler) throws Exception {
        JSONObject found = null;
        synchronized (GameHost.RECEIVED) {
            for (String message : GameHost.RECEIVED) {
                JSONObject json = new JSONObject(message);
                if (handler.equals(json.optString("callback_function_name"))) {
                    found = json;
                }
            }
        }
        return found;
    }

    /** CGSdk, the helpers and the Adjust stand-in keep their state in statics. */
    static void resetSdk() throws Exception {
        for (String name : new String[]{"sdkInstalled", "installing"}) {
            Field field = CGSdk.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        CGAdjustHelper.getInstance().adjustAttributionAll = null;
        Field installSource = CGAdjustHelper.class.getDeclaredField("installSource");
        installSource.setAccessible(true);
        installSource.set(CGAdjustHelper.getInstance(), null);
        Adjust.reset();
        deeplink.ShortLinkManager2.getInstance().clearCaches();
        CGDataControl.getEnabledModules().clear();
        CGDataControl.getPendingModules().clear();
        GameHost.RECEIVED.clear();
    }
}
