/*
 * Checks the ticket reminder screen against calendars inserted into the platform calendar
 * provider. Calendars are added through the content resolver, and the screen is opened from the
 * main screen's drawer with both calendar permissions granted. A day is picked with its date
 * dialog, and the switch then adds or removes an event. Events are read back through the same
 * resolver, and the screen's saved choice is read from the default shared preferences. Each test
 * gets a fresh run in setUp that tearDown stops.
 */
package com.jaltevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.MainScreenRun;
import com.jaltevik.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** The season-ticket reminder, opened from the main screen's drawer, against the calendar provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KalendarzActivityTest {
    private MainScreenRun run;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /**
     * The tests rely on the provider numbering calendars in insertion order: the first one added
     * gets id 1 and the second id 2. Only the account and the names are set.
     */
    private void addCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, "jan@example.com");
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.NAME, name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Calendars.CONTENT_URI, values);
    }

    /**
     * Each event is flattened to "id calendarId title startMillis", so a whole list of events can
     * be compared in one assertion.
     */
    private List<String> events() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI,
                new String[] {Events._ID, Events.CALENDAR_ID, Events.TITLE, Events.DTSTART}, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2) + " " + c.getLong(3));
            }
        }
        return rows;
    }

    /** The reminder screen from the drawer, the calendar permissions asked for and granted. */
    private KalendarzActivity open() {
        MainActivity main = run.loaded("Dębowo");
        // The drawer item starts the screen, and run.nextStarted hands back that intent so the
        // screen can be built from it.
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_ticket, 0);
        KalendarzActivity screen = Robolectric.buildActivity(KalendarzActivity.class, run.nextStarted(KalendarzActivity.class)).setup().get();
        // The screen asks for the permissions when it starts. Robolectric does not answer the
        // request itself, so the grant is recorded on the application and the screen's callback is
        // called by hand with both results granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return screen;
    }

    private void pickDay(KalendarzActivity screen, Calendar day) {
        // The date row opens a DatePickerDialog. The month passed to it is Calendar's zero-based
        // month, which the picker uses too.
        screen.dateRow.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle lets the date set by the positive button reach the screen before the caller goes
        // on.
        MainScreenRun.idle();
    }

    @Test
    public void reminderIsAddedToTheChosenCalendarOnThePickedDayAndRemoved() {
        addCalendar("Praca");
        addCalendar("Dom");
        KalendarzActivity screen = open();
        assertEquals(screen.getString(R.string.calendar_ticket_status_not_set), screen.statusText.getText().toString());
        // Ten days ahead keeps the date in the future, which the reminder requires; the second
        // test shows today being refused.
        Calendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_MONTH, 10);
        pickDay(screen, day);

        // the calendar chooser left with back: nothing added, and nothing said to be removed
        int toasts = ShadowToast.shownToastCount();
        screen.reminderSwitch.performClick();
        // Cancelling the chooser, as back does, must leave the switch off.
        ShadowDialog.getLatestDialog().cancel();
        MainScreenRun.idle();
        assertFalse(screen.reminderSwitch.isChecked());
        assertEquals(toasts, ShadowToast.shownToastCount());

        screen.reminderSwitch.performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second calendar added, "Dom", whose id is 2.
        chooser.getListView().performItemClick(null, 1, 1);
        run.press(DialogInterface.BUTTON_POSITIVE);
        // The event is put at noon of the picked day in the default time zone, so its start in
        // millis equals this calendar's time.
        GregorianCalendar noon = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 12, 0);
        String title = screen.getString(R.string.calendar_ticket_remind_buy_ticket);
        // One event: id 1, in calendar 2, with the reminder title.
        assertEquals(Arrays.asList("1 2 " + title + " " + noon.getTimeInMillis()), events());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // The day is saved as year-month-day with the zero-based month, so a date in March is
        // stored with month 2.
        assertEquals(day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DAY_OF_MONTH), prefs.getString("ticket_reminder", null));
        assertEquals(1, prefs.getInt("ticket_reminder_calendar_id", -1));
        assertEquals(screen.getString(R.string.calendar_ticket_status_set), screen.statusText.getText().toString());

        // the screen opened again shows it set; switched off, it is removed
        screen = Robolectric.buildActivity(KalendarzActivity.class, screen.getIntent()).setup().get();
        assertTrue(screen.reminderSwitch.isChecked());
        // Switching off deletes the event and the saved day, and toasts that the reminder was
        // removed.
        screen.reminderSwitch.performClick();
        assertEquals(0, events().size());
        assertFalse(prefs.contains("ticket_reminder"));
        assertEquals(screen.getString(R.string.toast_calendar_remind_removed), ShadowToast.getTextOfLatestToast());

        // switched on again, OK takes the first calendar, which comes checked
        screen.reminderSwitch.performClick();
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, events().size());
        // The second field of the event row is the calendar id.
        assertEquals("1", events().get(0).split(" ")[1]);
    }

    @Test
    public void todayWithoutCalendarsAndARefusedPermissionAddNothing() {
        // With no day picked the screen holds today, which is not in the future, so the switch is
        // refused and stays off.
        KalendarzActivity screen = open();
        screen.reminderSwitch.performClick();
        assertEquals(screen.getString(R.string.toast_calendar_date_should_by_from_future), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.reminderSwitch.isChecked());

        Calendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow passes the date check, but no calendar was added in this test, so the screen
        // reports that none was found and adds no event.
        pickDay(screen, day);
        screen.reminderSwitch.performClick();
        assertEquals(screen.getString(R.string.toast_calendar_not_find_with_account), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.reminderSwitch.isChecked());
        assertEquals(0, events().size());

        // A denied read permission closes the screen.
        screen.onRequestPermissionsResult(9, new String[] {Manifest.permission.READ_CALENDAR}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
    }
}
