/*
 * Plays marketing links through MarketingHost. One test builds a short link, opens it in the
 * running game, and checks the payload callback, two BI log events and the Adjust attribution
 * message. The other test opens a tracker link before the SDK starts and expects its deferred deep
 * link's payload once the delegate is set.
 */
package deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.marketing.MarketingHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingLinkTest {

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

    private boolean biReceived(String event) {
        // True when any request the backend received went to /log with a body that holds the name
        // as its JSON event field.
        return marketing.host.backend.received().stream()
                .anyMatch(r -> r.path.equals("/log") && r.body.contains("\"event\":\"" + event + "\""));
    }

    @Test
    public void anOpenedLinkDeliversItsPayloadAndIsReported() throws Exception {
        marketing.host.play("CGAdjustWrapper.buildShortDynamicLink {\"campaign\": \"spring\", \"payload\": \"gift=truck42\"}");
        marketing.host.idle(500);
        String link = MarketingHost.last("OnBuildShortLinkCallback").getString("shortLink");

        // open hands the link to the launch activity as a VIEW intent, pausing and then resuming
        // it.
        marketing.host.play("open " + link);
        marketing.host.idle(800);

        // the payload stored under the link's code came back from the short-link server
        assertEquals("gift=truck42", MarketingHost.last("OnRequestPayloadCallback").getString("payload"));
        assertTrue(biReceived("installed_from_shortlink"));
        assertTrue(biReceived("login_from_shortlink"));
        // Adjust re-attributed the user to the link, whose click label names the sender
        JSONObject message = MarketingHost.last("OnReceiveMarketingMessage");
        assertEquals("adjust", message.getString("channel"));
        assertEquals("u1", message.getString("label"));
    }

    @Test
    public void anAdjustDeferredDeepLinkDeliversItsPayloadAfterInstall() throws Exception {
        // setUp's host is stopped before a new one is made, so that only the fresh host, started
        // with the link, runs for this test.
        marketing.stop();
        MarketingHost fresh = new MarketingHost();
        // the tracker link was opened before the SDK started; Adjust answers its deep link once
        // the SDK has started
        fresh.startThen("open https://share.example/a/x?cg_type=adjust&adj_t=shortlink&adj_label=u9"
                + "&deep_link=https%3A%2F%2Fshare.example%2Fa%2Fx%3Fcg_type%3Dadjust%26payload%3Dgift%253Dboat3");
        try {
            fresh.host.play("CGAdjustWrapper.setDelegate");
            assertEquals("gift=boat3", MarketingHost.last("OnRequestPayloadCallback").getString("payload"));
        } finally {
            fresh.stop();
        }
    }
}
