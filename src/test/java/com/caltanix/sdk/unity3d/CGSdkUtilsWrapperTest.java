/*
 * Plays one job of each CGSdkUtilsWrapper group as the game does. Each test starts from a reset
 * SDK with only the utils delegate set. Tests that need the backend call install first, while the
 * settings, distribution config, permission, photo and web view dialog checks run without it.
 * Callbacks accumulate in GameHost.RECEIVED, and last scans them from newest to oldest. Native
 * graphics mode lets Robolectric decode real bitmaps, which the crop and picture checks need
 * because they read pixel sizes.
 */
package com.caltanix.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.networkutils.PassportTimeoutNetworkUtils;

import host.GameHost;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** One job of each group of CGSdkUtilsWrapper, played as the game plays it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CGSdkUtilsWrapperTest {

    /**
     * A sample image on the working path; the showPicture check expects it to be drawn 64 pixels
     * wide.
     */
    private static final String PHOTO = "examples/utils/photo.png";

    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        // CGSdk keeps its install state in statics, which outlive a Robolectric test
        GameHost.resetSdk();
        GameHost.RECEIVED.clear();
        host.start();
        host.play("CGSdkUtilsWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    private void install() throws Exception {
        // Install runs against the sandbox, and 1.5 s of idle time lets its answers arrive.
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
    }

    /** The last message the game received under that callback name. */
    private JSONObject last(String callback) throws Exception {
        // Scanning from the end returns the newest match when a callback repeats; optString,
        // unlike getString, does not throw for a message lacking the key.
        for (int i = GameHost.RECEIVED.size() - 1; i >= 0; i--) {
            JSONObject message = new JSONObject(GameHost.RECEIVED.get(i));
            if (callback.equals(message.optString("callback_function_name"))) {
                return message;
            }
        }
        // When nothing matches, the error lists every received message.
        throw new AssertionError("no " + callback + " in " + GameHost.RECEIVED);
    }

    @Test
    public void settingsReachTheSdk() throws Exception {
        host.play("CGSdkUtilsWrapper.setPassportRequestTimeout 15");
        host.play("CGSdkUtilsWrapper.setConfigParams store_region eu");
        // Both settings are read straight from SDK statics, since neither job sends a callback.
        assertEquals(15, PassportTimeoutNetworkUtils.connectTimeOut);
        assertEquals("eu", ContextConstantUtils.getConfigParams("store_region"));
    }

    @Test
    public void theAdvertisingIdIsKeptAndBiEventsCarryIt() throws Exception {
        install();
        String gaid = (String) host.play("CGSdkUtilsWrapper.getGAID");
        assertFalse(android.text.TextUtils.isEmpty(gaid));
        // A second call returning the same value shows the id is kept rather than fetched anew.
        assertEquals(gaid, host.play("CGSdkUtilsWrapper.getGAID"));
        host.play("CGSdkWrapper.logNewUser u1");
        host.idle(1000);
        // The new-user BI event sent to BiCollector.PATH must carry that same gaid in its body.
        assertTrue(host.backend.received().stream()
                .anyMatch(r -> r.path.equals(backend.BiCollector.PATH) && r.body.contains("\"gaid\":\"" + gaid + "\"")));
    }

    @Test
    public void theDistributionConfigIsThePackagesOwn() throws Exception {
        // No install is needed; these values come from the package's own configuration.
        assertEquals("google_play", host.play("CGSdkUtilsWrapper.getSubChannelId"));
        JSONObject config = new JSONObject((String) host.play("CGSdkUtilsWrapper.getDistributionConfig"));
        assertEquals("OFFICIAL", config.getString("type"));
        assertEquals("facebook", config.getJSONArray("socialTypes").getString(1));
    }

    @Test
    public void regionInfoComesFromTheSignedLocationRequest() throws Exception {
        install();
        host.play("CGSdkUtilsWrapper.fetchRegionInfo");
        host.idle(1000);
        // infoDict is a JSON string inside the callback message.
        JSONObject info = new JSONObject(last("OnFetchRegionInfo").getString("infoDict"));
        assertEquals("US", info.getString("country_code"));
        assertEquals("US-CA", info.getString("cmp_region"));
    }

    @Test
    public void aDeniedPermissionRequestReachesTheGame() throws Exception {
        host.play("CGSdkUtilsWrapper.requestPermissions android.permission.CAMERA,android.permission.RECORD_AUDIO");
        // The deny line answers the pending request, and each requested permission maps to -1 in
        // the result.
        host.play("permission deny");
        JSONObject permissions = new JSONObject(last("OnRequestPermissionResult").getString("permissions"));
        assertEquals(-1, permissions.getInt("android.permission.CAMERA"));
        assertEquals(-1, permissions.getInt("android.permission.RECORD_AUDIO"));
        assertFalse((Boolean) host.play("CGSdkUtilsWrapper.checkSelfPermission android.permission.CAMERA"));
    }

    @Test
    public void aPickedPhotoIsCroppedToTheSetAspectAndSize() throws Exception {
        // Aspect 16:9 with an output size of 32 by 18.
        host.play("CGSdkUtilsWrapper.setCropParam 16 9 32 18");
        host.play("CGSdkUtilsWrapper.launchPick");
        // the picker is asked for images of the gallery's collection
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(host.launch.get()).peekNextStartedActivityForResult().intent.getData());
        // -1 is Android's RESULT_OK, and the photo path stands as the picked data.
        host.play("result -1 " + PHOTO);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the dimensions of the cropped file written to path.
        BitmapFactory.decodeFile(last("clipPhotoPathSuccess").getString("path"), size);
        assertEquals(32, size.outWidth);
        assertEquals(18, size.outHeight);

        host.play("CGSdkUtilsWrapper.compressedPicture {\"path\":\"examples/utils/not-an-image.txt\"}");
        host.idle(500);
        JSONObject refused = last("compressedPictureResult");
        // A file that is not an image is refused with errorCode 1208, and no path is returned.
        assertEquals(1208, new JSONObject(refused.getString("error")).getInt("errorCode"));
        assertFalse(refused.has("path"));

        host.play("CGSdkUtilsWrapper.showPicture {\"path\":\"" + PHOTO + "\"}");
        assertFalse(last("showPictureCallback").has("error"));
        // The picture dialog's image view is found by resource name in the launch activity's
        // package.
        ImageView image = ShadowDialog.getLatestDialog().findViewById(
                host.launch.get().getResources().getIdentifier("cg_show_picture_image", "id", host.launch.get().getPackageName()));
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void theDeviceLevelFollowsTheMemorySent() throws Exception {
        install();
        host.play("CGSdkUtilsWrapper.quaryDeviceLevel {\"gameName\":\"idlecourier\",\"memory\":\"8192\"}");
        host.idle(1000);
        JSONObject result = new JSONObject(last("OnQueryDeviceLevelSuccess").getString("query_result"));
        // A memory of 8192 is expected to give level 3, with the game name echoed back.
        assertEquals(3, result.getInt("level"));
        assertEquals("idlecourier", result.getString("game_name"));
        // without a game name the game hears of the failure
        host.play("CGSdkUtilsWrapper.quaryDeviceLevel {\"memory\":\"8192\"}");
        last("OnQueryDeviceLevelFail");
    }

    @Test
    public void theWebViewDialogLoadsTheUrl() throws Exception {
        host.play("CGSdkUtilsWrapper.ShowWebViewDialog https://example.org/terms");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The web view is searched for in the dialog's decor view, because its id is not known
        // here.
        assertEquals("https://example.org/terms", shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl());
    }

    /**
     * Depth-first over child views, returning the first WebView found or null.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
