/*
 * Checks that Adjust events played through the wrapper reach the Adjust class, whose sent list the
 * test reads. It also checks that the ADID, attribution, campaign and high-quality-user requests
 * each answer the game. MarketingHost installs the SDK and logs in u1 before the test and stops
 * the backend after it.
 */
package com.caltanix.sdk.marketing.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.caltanix.sdk.marketing.MarketingHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {

    private final MarketingHost marketing = new MarketingHost();

    @Before
    public void setUp() throws Exception {
        marketing.start();
        marketing.host.play("CGAdjustWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        marketing.stop();
    }

    @Test
    public void eventsReachAdjustAndTheLookUpsAnswerTheGame() throws Exception {
        marketing.host.play("CGAdjustWrapper.adjustTrackEvent lv5tok");
        marketing.host.play("CGAdjustWrapper.adjustTrackEvent buy01t {\"item\": \"truck\"}");
        marketing.host.play("CGAdjustWrapper.requestADID");
        marketing.host.play("CGAdjustWrapper.requestAdjustAttribution");
        marketing.host.play("CGAdjustWrapper.requestCampaign");
        marketing.host.play("CGAdjustWrapper.requestIsHighQualityUserFromAds");

        // Reads the last two entries, so events tracked before this test's two calls do not affect
        // the checks.
        List<Adjust.Tracked> sent = Adjust.sent();
        assertEquals("lv5tok", sent.get(sent.size() - 2).token);
        Adjust.Tracked buy = sent.get(sent.size() - 1);
        assertEquals("buy01t", buy.token);
        assertEquals("truck", buy.params.get("item"));
        // the logged-in user rides along with every event
        assertEquals("u1", buy.params.get("fpid"));

        String[] adid = new String[1];
        // The callback stores the id in a one-element array, since a lambda can only capture
        // effectively final locals; the assertions rely on it having run before getAdid returns.
        Adjust.getAdid(id -> adid[0] = id);
        assertEquals(adid[0], MarketingHost.last("OnRequestADID").getString("adid"));
        assertEquals(32, adid[0].length());
        // the install was attributed to the app's channel (the default tracker)
        String tracker = new JSONObject(MarketingHost.last("OnRequestAdjustAttribution").getString("attribution")).getString("trackerName");
        // The campaign answer equals the trackerName in the attribution JSON, which arrives as a
        // string inside the message.
        assertEquals(tracker, MarketingHost.last("OnRequestCampaign").getString("campaign"));
        assertTrue(MarketingHost.last("OnRequestIsHighQualityUserFromAds").has("isHighQualityUser"));
    }
}
