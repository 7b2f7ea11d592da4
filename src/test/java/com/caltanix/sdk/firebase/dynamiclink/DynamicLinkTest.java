/*
 * Drives the dynamic link wrapper through MarketingHost, which installs the SDK and logs in user
 * u1. It reads answers with MarketingHost.last, the latest message for a handler name. The test
 * builds a short link, asks for the payload and tries to share to Messenger, then checks each
 * answer after idling.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.caltanix.sdk.marketing.MarketingHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicLinkTest {

    private final MarketingHost marketing = new MarketingHost();

    @Before
    public void setUp() throws Exception {
        marketing.start();
        marketing.host.play("CGDynamiclinkUnityWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        marketing.stop();
    }

    @Test
    public void aLinkIsBuiltWithThePayloadAndMessengerIsMissing() throws Exception {
        marketing.host.play("CGDynamiclinkUnityWrapper.buildShortDynamicLink gift=crate7");
        marketing.host.idle(500);
        marketing.host.play("CGDynamiclinkUnityWrapper.requestPayload");
        marketing.host.play("CGDynamiclinkUnityWrapper.shareToMessenger gift=crate7");
        marketing.host.idle(500);

        // The built link carries cg_type, the logged-in user as sender_id and the given payload as
        // query parameters.
        Uri link = Uri.parse(MarketingHost.last("onBuildShortLinkSuccess").getString("short_link"));
        assertEquals("share.example", link.getHost());
        assertEquals("firebase", link.getQueryParameter("cg_type"));
        assertEquals("u1", link.getQueryParameter("sender_id"));
        assertEquals("gift=crate7", link.getQueryParameter("payload"));
        // nothing opened the game through a link yet
        assertEquals("", MarketingHost.last("onRequestPayloadSuccess").getString("payload"));
        JSONObject share = MarketingHost.last("onShareToMessengerFail");
        // The share failure comes back as code 1128 inside the nested error JSON.
        assertEquals(1128, new JSONObject(share.getString("error")).getInt("errorCode"));
    }
}
