/*
 * Runs the SDK's in-app update flow under Robolectric by scripting a GameHost and reading the
 * callbacks the SDK sent to the game from GameHost.RECEIVED. Each test fetches update info, opens
 * the update dialog with startApkUpdate and drives it by clicking the dialog's buttons, while
 * host.backend serves both the info and the APK file. setUp resets static SDK state, starts the
 * host, installs against sandbox and sets both delegates, then clears RECEIVED so that each test
 * sees only its own callbacks. tearDown stops the backend after every test.
 */
package com.caltanix.sdk.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.probe.CGProbe;
import com.caltanix.sdk.utils.external.network.MD5Utils;

import host.GameHost;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * A new host for each test instance; its backend keeps running until tearDown stops it.
     */
    private final GameHost host = new GameHost();

    /** CGSdk keeps its install state in statics, which outlive a Robolectric test. */
    private static void resetSdk() throws Exception {
        GameHost.resetSdk();
        CGProbe.getInstance().setNeedsLogin(false);
        // Clearing here removes callbacks left by the previous test; setUp clears again after
        // installing, so index 0 in names() is always the test's first callback.
        GameHost.RECEIVED.clear();
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        host.start();
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        // The install gets 1500 ms of idle time before the media delegate is set.
        host.idle(1500);
        host.play("CGSdkMediaCNWrapper.setDelegate");
        // Drops the install and delegate callbacks, which the subList(0, 4) checks in the tests
        // would otherwise count.
        GameHost.RECEIVED.clear();
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /**
     * Keeps every callback name in arrival order, duplicates included, so list positions match the
     * order the game was called in.
     */
    private List<String> names() throws Exception {
        List<String> names = new java.util.ArrayList<>();
        for (String message : GameHost.RECEIVED) {
            names.add(new JSONObject(message).getString("callback_function_name"));
        }
        return names;
    }

    /**
     * Scans the whole list and keeps overwriting the result, so a callback sent twice yields its
     * later message; with no match it returns null, and the caller's getString then fails the
     * test.
     */
    private JSONObject last(String name) throws Exception {
        JSONObject found = null;
        for (String message : GameHost.RECEIVED) {
            JSONObject json = new JSONObject(message);
            if (json.getString("callback_function_name").equals(name)) {
                found = json;
            }
        }
        return found;
    }

    @Test
    public void theStandInsUpdateIsDownloadedThroughTheDialogCheckedAndHandedToTheInstaller() throws Exception {
        host.play("CGSdkMediaCNWrapper.getAppUpdateInfo");
        host.idle(500);
        JSONObject info = new JSONObject(last("OnAppUpdateInfoSuccess").getString("message"));
        // The download URL points at host.backend, so the APK is fetched from this run's backend
        // and port.
        assertEquals(host.backend.baseUrl() + "/app/update.apk", info.getString("downloadUrl"));

        host.play("CGSdkMediaCNWrapper.startApkUpdate $MESSAGE(OnAppUpdateInfoSuccess) {}");
        // the dialog's button starts, pauses and resumes the download
        host.play("click cg_app_update_primary");
        host.play("click cg_app_update_primary");
        host.play("click cg_app_update_primary");
        // Only the first four names and the last one are checked, so callbacks in between are not
        // pinned down.
        host.idle(2500);
        List<String> names = names();
        assertEquals(List.of("OnAppUpdateInfoSuccess", "OnDownloadStart", "OnDownloadPaused", "OnDownloadResumed"), names.subList(0, 4));
        // md5, package and signature passed: the file is the stand-in's update, kept for install
        assertEquals("OnDownloadCompleted", names.get(names.size() - 1));
        File apk = new File(last("OnDownloadCompleted").getString("message"));
        // Recomputes the file's md5 and compares it with the md5 that the update info advertised.
        assertEquals(info.getString("md5"), MD5Utils.getFileMD5(apk));

        host.play("CGSdkMediaCNWrapper.installApk " + apk);
        // No idle comes before this check, so OnInstallOpenSuccess must already be in RECEIVED
        // when play returns.
        assertEquals("OnInstallOpenSuccess", names().get(names().size() - 1));
    }

    @Test
    public void aDialogClosedDuringTheDownloadIsRestoredAndTheDownloadGoesOn() throws Exception {
        host.play("CGSdkMediaCNWrapper.getAppUpdateInfo");
        host.idle(500);
        host.play("CGSdkMediaCNWrapper.startApkUpdate $MESSAGE(OnAppUpdateInfoSuccess) {}");
        host.play("click cg_app_update_primary");
        host.play("click cg_app_update_close");
        // Closing hides the dialog without cancelling the download; the restore call that follows
        // shows it again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        host.play("CGSdkMediaCNWrapper.restoreApkUpdate");
        host.idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.idle(2500);
        assertEquals(List.of("OnAppUpdateInfoSuccess", "OnDownloadStart", "OnDialogClosed", "OnRestoreSuccess"), names().subList(0, 4));
        assertEquals("OnDownloadCompleted", names().get(names().size() - 1));
    }

    @Test
    public void anUpdateSignedWithAnotherKeyThanTheInstalledGamesIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Swaps the installed package's signatures in Robolectric's package manager for a
        // different one, so the downloaded APK's signature cannot match them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820101")};
        host.play("CGSdkMediaCNWrapper.getAppUpdateInfo");
        host.idle(500);
        host.play("CGSdkMediaCNWrapper.startApkUpdate $MESSAGE(OnAppUpdateInfoSuccess) {}");
        host.play("click cg_app_update_primary");
        host.idle(2500);
        // The error field holds JSON as text, so it is parsed a second time to read uniCause; the
        // cause is also the assertion message.
        String cause = new JSONObject(last("OnDownloadFailed").getString("error")).getString("uniCause");
        assertTrue(cause, cause.contains("signature does not match"));

        host.play("click cg_app_update_close");
        // Closing the dialog after a failed download still reports OnDialogClosed to the game.
        assertEquals("OnDialogClosed", names().get(names().size() - 1));
    }

    @Test
    public void aDownloadWhoseMd5DiffersFromTheInfoIsRefused() throws Exception {
        // The info is built here rather than fetched, and is passed inline where the other tests
        // pass $MESSAGE(OnAppUpdateInfoSuccess); its md5 is one the served file is expected not to
        // have.
        JSONObject info = new JSONObject().put("versionName", "1.0.9").put("versionCode", 9)
                .put("downloadUrl", host.backend.baseUrl() + "/app/update.apk").put("md5", "00000000000000000000000000000000");
        host.play("CGSdkMediaCNWrapper.startApkUpdate " + info + " {}");
        host.play("click cg_app_update_primary");
        host.idle(2500);
        String cause = new JSONObject(last("OnDownloadFailed").getString("error")).getString("uniCause");
        assertTrue(cause, cause.contains("md5 does not match"));
        // Closes the dialog; no assertion depends on this.
        host.play("click cg_app_update_close");
    }
}
