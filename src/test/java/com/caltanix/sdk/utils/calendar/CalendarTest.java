/*
 * Drives the calendar wrapper the way the game does and checks the calendar provider afterwards.
 * An event is refused while the calendar permissions are missing. Once they are granted, the same
 * event is added twice and both copies are stored. Each step reads its outcome from the callback
 * name of the newest message the game-side callback received.
 */
package com.caltanix.sdk.utils.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.CalendarContract;

import host.GameHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private static final String EVENT = "SystemCalendarUtilWrapper.addEventSilent {\"title\":\"Parcel race\",\"startTime\":1798761600000,\"endTime\":1798765200000,\"remindMinutes\":15}";

    private final GameHost host = new GameHost();

    @After
    public void tearDown() {
        host.backend.stop();
    }

    private String lastName() throws Exception {
        // RECEIVED keeps messages in arrival order, so its last entry answers the latest call; new
        // JSONObject throws if that entry is not a JSON object.
        return new JSONObject(GameHost.RECEIVED.get(GameHost.RECEIVED.size() - 1)).getString("callback_function_name");
    }

    @Test
    public void anEventIsRefusedWithoutPermissionThenWrittenToOneLocalCalendar() throws Exception {
        host.start();
        host.play("SystemCalendarUtilWrapper.setDelegate");
        host.play(EVENT);
        assertEquals("OnAddEventSilentFailed", lastName());

        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted straight on the application shadow, with no request dialog,
        // so the same EVENT line now passes the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        host.play(EVENT);
        assertEquals("OnAddEventSilentSucceeded", lastName());
        host.play(EVENT);
        assertEquals("OnAddEventSilentSucceeded", lastName());

        // the second event went to the calendar the first one created
        try (Cursor calendars = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
             Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                     new String[]{"title", "calendar_id", "dtstart"}, null, null, null)) {
            // These queries go to the provider that host.start registers for the calendar
            // authority.
            assertEquals(1, calendars.getCount());
            assertEquals(2, events.getCount());
            assertTrue(events.moveToLast());
            assertEquals("Parcel race", events.getString(0));
            // Both events point at the only calendar, and 1 is the id the test expects it to have.
            assertEquals(1, events.getLong(1));
            // dtstart must equal EVENT's startTime exactly, so the millisecond value is stored as
            // given.
            assertEquals(1798761600000L, events.getLong(2));
        }
    }
}
