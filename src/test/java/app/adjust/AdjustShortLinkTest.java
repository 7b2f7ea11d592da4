/*
 * Drives the marketing wrapper through MarketingHost in a Robolectric run and checks both the
 * callbacks the game received and the requests the backend recorded. The test builds a short link,
 * asks for the incoming payload and tries a messenger share, then reads each callback's last
 * message. setUp starts the host and registers the delegate before any call; tearDown stops the
 * host.
 */
package app.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.caltanix.sdk.marketing.MarketingHost;

import backend.BackendStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustShortLinkTest {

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
    public void aBuiltLinkCarriesTheSenderAndSharingWithoutMessengerIsReported() throws Exception {
        marketing.host.play("CGAdjustWrapper.buildShortDynamicLink {\"campaign\": \"spring\", \"payload\": \"gift=truck42\"}");
        // The pause gives the asynchronous link request time to be answered before the next calls
        // and the checks.
        marketing.host.idle(500);
        marketing.host.play("CGAdjustWrapper.requestPayload");
        marketing.host.play("CGAdjustWrapper.shareToMessenger {\"campaign\": \"spring\"}");
        marketing.host.idle(500);

        // The host and query parameters are checked one by one rather than as whole text, so the
        // order of parameters in the link does not matter.
        Uri link = Uri.parse(MarketingHost.last("OnBuildShortLinkCallback").getString("shortLink"));
        assertEquals("share.example", link.getHost());
        assertEquals("adjust", link.getQueryParameter("cg_type"));
        assertEquals("u1", link.getQueryParameter("sender_id"));
        assertEquals("spring", link.getQueryParameter("campaign"));
        // the server got the game's payload under the link's code, signed with the game key
        BackendStandIn.Received build = marketing.host.backend.received().stream()
                .filter(r -> r.path.equals("/shortlink/adjust")).findFirst().get();
        // The payload is URL-encoded in the form body, so "gift=truck42" appears with its equals
        // sign as %3D.
        assertTrue(build.body.contains("payload=gift%3Dtruck42"));
        assertTrue(build.headers.get("authorization").startsWith("FP 1001:"));

        // no link opened the game yet: an empty payload, no error
        JSONObject payload = MarketingHost.last("OnRequestPayloadCallback");
        assertNotNull(payload);
        // An empty payload reply carries neither field, so both has() checks must be false.
        assertFalse(payload.has("payload") || payload.has("error"));

        // The error field holds JSON text, so it is parsed a second time to read errorCode.
        assertEquals(1128, new JSONObject(MarketingHost.last("OnShareToMessengerCallback").getString("error")).getInt("errorCode"));
    }
}
