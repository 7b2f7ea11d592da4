/*
 * Shares a picture the game saved in its external files directory and checks the chooser Android
 * is asked to start. The chooser's inner send intent must carry an image type and a stream Uri
 * from the app's file provider. A share of a file that does not exist must then answer with an
 * error.
 */
package com.caltanix.sdk.utils.systemshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.unity3d.SystemShareUtilWrapper;

import host.GameHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemShareTest {

    private final GameHost host = new GameHost();

    @After
    public void tearDown() {
        host.backend.stop();
    }

    @Test
    public void aSavedPictureOpensTheChooserAndAMissingOneIsRefused() throws Exception {
        host.start();
        host.play("SystemShareUtilWrapper.setDelegate");
        // kept where a Unity game keeps its files: the external files directory
        host.play("copy examples/utils/photo.png $EXTERNAL_FILES/shots/photo.png");
        // RECEIVED is cleared after setup, so the share's answer is message 0 and the refusal is
        // message 1.
        GameHost.RECEIVED.clear();

        // called as the game calls it, without the host, which takes the started chooser itself
        String picture = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/shots/photo.png";
        SystemShareUtilWrapper.share("{\"content\":\"" + picture + "\",\"shareType\":\"Image\"}");
        assertFalse(new JSONObject(GameHost.RECEIVED.get(0)).has("error"));
        // getNextStartedActivity removes the chooser from the application's queue of started
        // activities, so a later call would not see it again.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus .fileprovider, so the picture goes out as a
        // content Uri rather than as its file path.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".fileprovider", stream.getAuthority());

        host.play("SystemShareUtilWrapper.share {\"content\":\"$FILES/shots/missing.png\",\"shareType\":\"Image\"}");
        JSONObject refused = new JSONObject(GameHost.RECEIVED.get(1));
        assertEquals("OnShareCallback", refused.getString("callback_function_name"));
        // The refusal still arrives through OnShareCallback; only its error text, which must
        // contain 1208, marks it as a failure.
        assertTrue(refused.getString("error").contains("1208"));
    }
}
