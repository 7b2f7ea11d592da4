package com.caltanix.sdk.marketing.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGSdk;

import host.GameHost;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {

    private final GameHost host = new GameHost();

    /** CGSdk, the helper and the Adjust stand-in keep their state in statics. */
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
        CGDataControl.getEnabledModules().clear();
        CGDataControl.getPendingModules().clear();
        GameHost.RECEIVED.clear();
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        host.start();
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGSdkWrapper.logUserLogin u1");
        host.play("CGAdjustWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    private static JSONObject last(String handler) throws Exception {
        JSONObject found = null;
        for (String message : GameHost.RECEIVED) {
            JSONObject json = new JSONObject(message);
            if (handler.equals(json.optString("callback_function_name"))) {
                found = json;
            }
        }
        return found;
    }

    @Test
    public void eventsReachAdjustAndTheLookUpsAnswerTheGame() throws Exception {
        host.play("CGAdjustWrapper.adjustTrackEvent lv5tok");
        host.play("CGAdjustWrapper.adjustTrackEvent buy01t {\"item\": \"truck\"}");
        host.play("CGAdjustWrapper.requestADID");
        host.play("CGAdjustWrapper.requestAdjustAttribution");
        host.play("CGAdjustWrapper.requestCampaign");
        host.play("CGAdjustWrapper.requestIsHighQualityUserFromAds");

        List<Adjust.Tracked> sent = Adjust.sent();
        assertEquals("lv5tok", sent.get(sent.size() - 2).token);
        Adjust.Tracked buy = sent.get(sent.size() - 1);
        assertEquals("buy01t", buy.token);
        assertEquals("truck", buy.params.get("item"));
        // the logged-in user rides along with every event
        assertEquals("u1", buy.params.get("fpid"));

        String[] adid = new String[1];
        Adjust.getAdid(id -> adid[0] = id);
        assertEquals(adid[0], last("OnRequestADID").getString("adid"));
        assertEquals(32, adid[0].length());
        // the install was attributed to the app's channel (the default tracker)
        String tracker = new JSONObject(last("OnRequestAdjustAttribution").getString("attribution")).getString("trackerName");
        assertEquals(tracker, last("OnRequestCampaign").getString("campaign"));
        assertTrue(last("OnRequestIsHighQualityUserFromAds").has("isHighQualityUser"));
    }
}
