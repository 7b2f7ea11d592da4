/*
 * addEventSilent checks the event and both calendar permissions, then finds or creates a calendar.
 * It inserts the event row and, when a reminder is set, a reminder row keyed by the new event's
 * id. Bad input, a missing permission, a refused event insert and any exception all go to onError;
 * otherwise onSuccess follows. Everything runs on the caller's thread and waits on the content
 * provider. createLocalCalendar runs only when findCalendar finds nothing.
 */
package com.caltanix.sdk.utils.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.LogUtil;

import java.util.TimeZone;

/**
 * Writes events to the system calendar through Android's calendar provider, without opening the
 * calendar app. Needs READ_CALENDAR and WRITE_CALENDAR, which the game asks the user for first.
 * The event goes to the first visible calendar the user may write to; with none, the SDK creates
 * a local calendar of its own.
 */
public class CGSystemCalendarUtils {

    private static final String TAG = "CGSystemCalendarUtils";
    /**
     * Account name and owner of the SDK's local calendar; the same value goes into both the
     * sync-adapter URI and the calendar row.
     */
    private static final String LOCAL_ACCOUNT = "cg_sdk_calendar";
    private static final CGSystemCalendarUtils INSTANCE = new CGSystemCalendarUtils();

    private CGSystemCalendarUtils() {
    }

    public static CGSystemCalendarUtils getInstance() {
        return INSTANCE;
    }

    public void addEventSilent(Context context, CGSSilentCalendarEventBean event, CGCalendarCallback callback) {
        // The callback must be non-null. Example: startTime 1000 with endTime 1000 passes as a
        // zero-length event, while endTime 999 fails; a startTime of 0 or below fails too.
        if (event == null || TextUtils.isEmpty(event.title) || event.startTime <= 0 || event.endTime < event.startTime) {
            callback.onError(error(CGError.CGParamsError, "the event needs a title, a startTime and an endTime not before it"));
            return;
        }
        // The permissions are checked in this order, and the first one missing is named in the
        // error's cause.
        for (String permission : new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                callback.onError(error(CGError.ErrorUnspecific, "permission " + permission + " not granted"));
                return;
            }
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            // -1 means no visible writable calendar, so a local one is made; a refusal there
            // throws into the catch below.
            long calendarId = findCalendar(resolver);
            if (calendarId < 0) {
                calendarId = createLocalCalendar(context, resolver);
            }
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, event.title);
            values.put(CalendarContract.Events.DESCRIPTION, event.description);
            values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
            values.put(CalendarContract.Events.DTSTART, event.startTime);
            values.put(CalendarContract.Events.DTEND, event.endTime);
            // Start and end stay absolute epoch milliseconds; the device's default zone id is
            // stored alongside them.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // 1 only when a reminder row is written below.
            values.put(CalendarContract.Events.HAS_ALARM, event.remindMinutes != null ? 1 : 0);
            Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            if (eventUri == null) {
                callback.onError(error(CGError.ErrorUnspecific, "the calendar provider refused the event"));
                return;
            }
            // The reminder refers to the event by the id parsed from the event URI, so it can only
            // be written after that insert.
            if (event.remindMinutes != null) {
                ContentValues reminder = new ContentValues();
                reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
                reminder.put(CalendarContract.Reminders.MINUTES, event.remindMinutes);
                reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
            }
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "addEventSilent event written: " + eventUri);
            callback.onSuccess();
        } catch (Exception e) {
            // Failures thrown here, such as a refused local calendar, are reported with the
            // exception's text as the cause.
            callback.onError(error(CGError.ErrorUnspecific, String.valueOf(e)));
        }
    }

    /** The first visible calendar the user may write events to, or -1. */
    private static long findCalendar(ContentResolver resolver) {
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= "
                        + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                null, CalendarContract.Calendars._ID + " ASC");
        // A null cursor is treated the same as finding no calendar.
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            // The cursor is closed even when reading the id throws.
            cursor.close();
        }
    }

    /** A local calendar owned by the app, written as its sync adapter (the provider's way for local accounts). */
    private static long createLocalCalendar(Context context, ContentResolver resolver) {
        // The provider accepts a new calendar only from a sync adapter, so the URI carries the
        // caller flag plus the same account name and type as the row.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        // The app's label becomes both the calendar's name and the name shown to the user.
        String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, LOCAL_ACCOUNT);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        Uri created = resolver.insert(uri, values);
        // A refusal throws instead of returning -1, so addEventSilent's catch reports it rather
        // than inserting into a bad id.
        if (created == null) {
            throw new IllegalStateException("the calendar provider refused a local calendar");
        }
        return ContentUris.parseId(created);
    }

    /**
     * Builds the SDK error for the code and attaches the text the game sees as its cause.
     */
    private static CGSDKError error(CGError cgError, String cause) {
        CGSDKError error = CGSDKError.createError(cgError);
        error.setUniCause(cause);
        return error;
    }
}
