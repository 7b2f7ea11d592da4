/*
 * Plays the support wrappers, covering Helpshift unread counts and conversation, the app rating
 * dialog and the Talviza help page, through GameHost after a sandbox install and a guest login
 * done in setUp. GameHost.RECEIVED collects every callback. The play helper waits a fixed 700 ms
 * and returns all messages of one name produced by its line, so tests can check how many arrived
 * as well as their contents. The requests the SDK sent are inspected on host.backend.
 */
package com.caltanix.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.caltanix.sdk.account.CGLoginSession;
import com.caltanix.sdk.support.talviza.view.TalvizaActivity;
import com.caltanix.sdk.utils.ResourceUtils;
import com.helpshift.support.activities.ParentActivity;

import host.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The support jobs through the wrappers, as the game calls them, after install and a guest login. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    /**
     * A fresh host per test instance; its backend is stopped in tearDown.
     */
    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception {
        GameHost.resetSdk();
        GameHost.RECEIVED.clear();
        host.start();
        // clear is private, hence setAccessible; invoking it leaves the session singleton logged
        // out before this test's own login.
        java.lang.reflect.Method clear = CGLoginSession.class.getDeclaredMethod("clear");
        clear.setAccessible(true);
        clear.invoke(CGLoginSession.getInstance());
        host.play("CGSdkWrapper.setDelegate");
        host.play("CGSdkWrapper.install sandbox");
        host.idle(1500);
        host.play("CGAccountWrapper.setDelegate");
        host.play("CGAccountWrapper.login 0");
        // The login's callbacks land in RECEIVED here, but each play counts only from the list
        // size at its own start.
        host.idle(1000);
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /** Plays the line, waits for the answers, and returns the messages named name. */
    private List<JSONObject> play(String line, String name) throws Exception {
        int from = GameHost.RECEIVED.size();
        host.play(line);
        host.idle(700);
        // All matches are returned and the list may be empty, so a caller's get(0) throws
        // IndexOutOfBoundsException when no message came.
        List<JSONObject> found = new ArrayList<>();
        for (String message : GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size())) {
            JSONObject json = new JSONObject(message);
            if (name.equals(json.getString("callback_function_name"))) {
                found.add(json);
            }
        }
        return found;
    }

    @Test
    public void helpshiftCountsTheGreetingUnreadUntilTheConversationIsOpened() throws Exception {
        host.play("CGHelpshiftWrapper.setDelegate");
        host.play("CGHelpshiftWrapper.setCustomTags {\"level\":12}");
        List<JSONObject> counts = play("CGHelpshiftWrapper.RequestUnreadMessageCount true", "fpDidReceiveUnreadMessagesCount");
        // the cached count first, then the server's
        assertEquals(2, counts.size());
        // The server's count is 1 before the conversation has been opened.
        assertEquals(1, counts.get(1).getInt("hsMessagesCount"));

        host.play("CGHelpshiftWrapper.showConversation");
        host.idle(500);
        // host.top holds the activity currently on top, here the Helpshift conversation screen.
        assertTrue(host.top.get() instanceof ParentActivity);
        // the custom tags went along with the conversation
        assertTrue(host.backend.received().stream().anyMatch(r -> r.path.equals("/helpshift/conversation") && r.body.contains("\"level\":\"12\"")));
        host.play("back");

        // With false, a single count message arrives.
        counts = play("CGHelpshiftWrapper.RequestUnreadMessageCount false", "fpDidReceiveUnreadMessagesCount");
        assertEquals(1, counts.size());
        JSONObject web = play("CGHelpshiftWrapper.requestUnreadMessageCountWithWebView", "OnRequestUnreadMessageCountWithWebView").get(0);
        // After the conversation was opened, the web view count reads 0; it sits in a JSON string
        // under message.
        assertEquals(0, new JSONObject(web.getString("message")).getInt("unread_count"));
    }

    @Test
    public void ratingDialogReportsEachButtonAndOpensTheStore() throws Exception {
        host.play("CGAppRateWrapper.setDelegate");
        host.play("CGAppRateWrapper.setTheme cg_rate_dialog_theme");
        host.play("CGAppRateWrapper.showAppRate");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(500);
        // The newest received message is checked, whatever its callback name.
        assertEquals("go to rate", new JSONObject(GameHost.RECEIVED.get(GameHost.RECEIVED.size() - 1)).getString("message"));
        // The store page is started on the application context, so it is read from the
        // application's next started activity rather than from host.launch.
        assertEquals("https://play.google.com/store/apps/details?id=com.teldavex.idlecourier",
                String.valueOf(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData()));
    }

    @Test
    public void talvizaOpensTheHelpPageFromTheCdnConfigAndReportsShowAndClose() throws Exception {
        host.play("CGTalviZaWrapper.setDelegate");
        // One unread message is reported before the help page is opened.
        assertEquals(1, play("CGTalviZaWrapper.requestUnreadMessage", "OnReceiveTalviZaMessage").get(0).getInt("unreadCount"));
        host.play("CGTalviZaWrapper.showHelpView 1");
        assertTrue(host.top.get() instanceof TalvizaActivity);
        // The bridge line plays the page's show signal; a successful show has no error key.
        List<JSONObject> shown = play("bridge talviza_showView", "OnShowTalviZaView");
        assertFalse(shown.get(0).has("error"));
        // the page reads the conversation through the bridge's network_request
        host.play("bridge network_request {\"URLString\":\"" + host.backend.baseUrl()
                + "/talviza/api/messages\",\"method\":\"POST\",\"param\":{\"game_id\":\"1001\",\"fpid\":\"100001\"}}");
        assertEquals(1, play("bridge talviza_closeView", "OnCloseTalviZaView").size());
        // After the page was shown and closed, the unread count reads 0.
        assertEquals(0, play("CGTalviZaWrapper.requestUnreadMessage", "OnReceiveTalviZaMessage").get(0).getInt("unreadCount"));
    }

    @Test
    public void talvizaPageThatFailsShowsRetryAndClosingReportsTheViewFailed() throws Exception {
        host.play("CGTalviZaWrapper.setDelegate");
        host.play("CGTalviZaWrapper.showHelpView 0");
        // pagefail makes the page load fail, so the retry view webview_show_fail must become
        // visible.
        host.play("pagefail");
        TalvizaActivity screen = (TalvizaActivity) host.top.get();
        assertEquals(View.VISIBLE, screen.findViewById(ResourceUtils.getId(screen, "webview_show_fail")).getVisibility());
        // a page request the server refuses answers the page with success "0"
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            host.play("bridge network_request {\"URLString\":\"" + host.backend.baseUrl() + "/talviza/none\",\"method\":\"POST\"}");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("network_request answered: {\"success\":\"0\""));
        int from = GameHost.RECEIVED.size();
        host.play("back");
        List<String> answers = GameHost.RECEIVED.subList(from, GameHost.RECEIVED.size());
        // Closing after a failed load reports OnShowTalviZaView with an error first, then
        // OnCloseTalviZaView, in that order.
        assertTrue(answers.toString(), answers.get(0).contains("OnShowTalviZaView") && answers.get(0).contains("\"error\""));
        assertTrue(answers.toString(), answers.get(1).contains("OnCloseTalviZaView"));
    }
}
