/*
 * Installs the SDK in sandbox, then asks for the cgid web resource's path before and after an
 * update. The test checks that the bundled asset page is replaced by a downloaded version 1.0.1
 * page on disk.
 */
package com.caltanix.sdk.webresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.probe.CGProbe;

import host.GameHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebResourceTest {

    private final GameHost host = new GameHost();

    @After
    public void tearDown() {
        host.backend.stop();
    }

    @Test
    public void theBundledPageIsReplacedByTheStandInsNewerVersion() throws Exception {
        // Clears the SDK's static install state so that install runs as in a fresh process, even
        // if an earlier test installed it.
        GameHost.resetSdk();
        CGProbe.getInstance().setNeedsLogin(false);
        host.start();
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);

        assertEquals("file:///android_asset/cgid/dist/index.html", host.play("com.caltanix.sdk.webresource.WebResourceFacade.getWebResourcePath cgid"));
        GameHost.RECEIVED.clear();
        host.play("com.caltanix.sdk.webresource.WebResourceFacade.updateWebResource cgid");
        host.idle(1000);
        // The callback's arguments are joined with ", ", so this message is the name cgid followed
        // by a null second argument.
        assertEquals("cgid, null", GameHost.RECEIVED.get(0));

        String path = (String) host.play("com.caltanix.sdk.webresource.WebResourceFacade.getWebResourcePath cgid");
        assertTrue(path, path.endsWith("/WebResource/cgid/1.0.1/dist/index.html"));
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).contains("cgid 1.0.1 (downloaded)"));
    }
}
