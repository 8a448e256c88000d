/*
 * Robolectric tests that drive the app's launcher widgets through the same screens and menus a
 * user touches, then check what the widget providers drew. MainScreenRun loads a sample city and
 * returns MainActivity, and ShadowAppWidgetManager creates widgets and hands back the views each
 * provider last pushed. The helpers click list rows to reach a timetable, a stop screen or a line
 * chooser, and pick a widget in the dialog. Assertions read the texts and background colours of
 * the drawn views, and also the broadcasts, the minute alarm and the widgety table. `loaded` must
 * run first in every test, because `main` and `widgets` stay null until then.
 */
package com.jaltevik.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.HolidayCalendar;
import com.jaltevik.MainScreenRun;
import com.jaltevik.R;
import com.jaltevik.TransportDatabase;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.StopLinesActivity;
import com.jaltevik.buslist.BusDetailsActivity;
import com.jaltevik.buslist.BusDetailsStopTimetableActivity;
import com.jaltevik.commons.StopBusForWidgetActivity;
import com.jaltevik.commons.StopBusForWidgetActivity2;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The launcher widgets, placed by the launcher and filled from the app's screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /** Line 1 towards Zajezdnia at Rynek in the sample TR1 city: working day, Saturday, Sunday. */
    private static final String[] RYNEK_LINE_1 = {"5:14 6:14 7:14 7:44 8:14 12:14 16:14 22:14a", "6:34 9:34 12:34 15:34", "8:49 14:49"};

    /**
     * Created before each test and stopped after it; it also yields the intents the app started
     * (nextStarted) and drains the main looper (idle).
     */
    private MainScreenRun run;
    private MainActivity main;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so one test's city and activities do not leak into the
        // next.
        run.stop();
    }

    private void loaded(String city) {
        // `widgets` shadows the manager bound to this activity's context, so getViewFor returns
        // what the providers rendered for that app.
        main = run.loaded(city);
        widgets = shadowOf(AppWidgetManager.getInstance(main));
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if the
        // view lacks it.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int background(int widgetId) {
        // Colours are ARGB ints, so 0xFF212121 is opaque and 0x00FFFFFF fully clear; a background
        // that is not a ColorDrawable makes the cast fail.
        return ((ColorDrawable) widgets.getViewFor(widgetId).findViewById(R.id.widget_main).getBackground()).getColor();
    }

    private SharedPreferences prefs() {
        // The providers read prefs_widgetinvert and prefs_widgettrans from these preferences, so a
        // commit here changes the next redraw.
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    /** The timetable screen of the line at the lines tab's position, at the stop in the line's row. */
    private BusDetailsStopTimetableActivity timetable(int line, int stop) {
        // A null view is allowed here; position and id are both the line's index, and
        // run.nextStarted returns the intent MainActivity fired for the details screen.
        main.getBusList().listView.performItemClick(null, line, line);
        BusDetailsActivity details = Robolectric.buildActivity(BusDetailsActivity.class, run.nextStarted(BusDetailsActivity.class)).setup().get();
        details.listView.performItemClick(null, stop, stop);
        // The timetable is built from the intent the details screen started when its stop row was
        // clicked.
        return Robolectric.buildActivity(BusDetailsStopTimetableActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
    }

    /** Picks the widget in the list dialog in front (0 for widget 1). */
    private static void pickWidget(int which) {
        // Fails with ClassCastException if the latest dialog is not an androidx AlertDialog.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds the row the click needs, since the list may have no laid-out children in
        // a test; `which` serves as both position and id.
        choices.performItemClick(choices.getAdapter().getView(which, null, choices), which, which);
        // Drains posted work so the widget redraw has finished before the caller asserts.
        MainScreenRun.idle();
    }

    /** The next three of a day's departures from now, as a widget shows them ("" where the day has no more). */
    private static List<String> nextThree(String[] days) {
        // Minutes since midnight, the same scale as the parsed departures below.
        int now = UtilsCommon.currentMinutes();
        List<String> next = new ArrayList<>();
        // The day type selects one of the array's entries, e.g. the first string of RYNEK_LINE_1
        // on a working day.
        for (String departure : days[ConstJ.dayTypeCode(HolidayCalendar.getDayType())].split(" ")) {
            // Letter suffixes are dropped only for the comparison, so "22:14a" compares as
            // 22*60+14 = 1334 but is kept as "22:14a".
            String[] time = departure.replaceAll("[a-z]", "").split(":");
            // Keeps the first three at or after now, so times must be ascending; at 7:30 (450) on
            // a working day this gives 7:44, 8:14 and 12:14.
            if (next.size() < 3 && Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]) >= now) {
                next.add(departure);
            }
        }
        // Padding matches the blank fields; on a Sunday at 15:00 (900) both 8:49 and 14:49 are
        // past, so all three are "".
        while (next.size() < 3) {
            next.add("");
        }
        return next;
    }

    /**
     * Robolectric hands a broadcast naming its receiver also to every other receiver whose filter
     * takes the action; Android hands it to the named one alone. So the other widget is taken out.
     */
    private void onlyWidget(Class<?> provider) {
        // Needs `loaded` first; it removes every provider receiver except the given class, leaving
        // other receivers registered.
        for (ShadowApplication.Wrapper wrapper : shadowOf(main.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof TransAppWidgetProviderCommon && receiver.getClass() != provider) {
                main.getApplication().unregisterReceiver(receiver);
            }
        }
    }

    // the small widget

    @Test
    public void smallWidgetShowsTheLineAddedFromTheTimetableOpensItAndIsRedrawn() throws Exception {
        loaded("Łąkowice");
        // Before any line is added, the widget shows the blank layout naming the city and its
        // number.
        int id = widgets.createWidget(TransAppWidgetProvider.class, R.layout.widget41_blank);
        assertEquals("Łąkowice: widżet nr 1, dodaj do niego linię w aplikacji", text(widgets.getViewFor(id), R.id.widgetblank_linia1));

        // line 1 towards Zajezdnia at its second stop, put on widget 1
        timetable(0, 1).onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_small_widget));
        // Choice 0 in the dialog is widget 1, the one just created.
        pickWidget(0);
        View shown = widgets.getViewFor(id);
        assertEquals("Rynek", text(shown, R.id.widget_przystanek));
        assertEquals("1", text(shown, R.id.widget_linia));
        assertEquals("→ Zajezdnia", text(shown, R.id.widget_kierunek));
        // The expected departures are computed independently from the timetable strings rather
        // than read back from the app.
        assertEquals(nextThree(RYNEK_LINE_1), Arrays.asList(text(shown, R.id.widget_odjazdy1),
                text(shown, R.id.widget_odjazdy2), text(shown, R.id.widget_odjazdy3)));
        // Android 8 and later hand a manifest receiver no implicit broadcast
        List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        // The last broadcast must name the package, i.e. be explicit, or a manifest-declared
        // provider would not receive it.
        assertEquals(main.getPackageName(), sent.get(sent.size() - 1).getPackage());

        // a tap opens the app at that line
        shown.findViewById(R.id.widget_main).performClick();
        // The tap starts MainActivity; feeding that intent to onNewIntent mimics an app already
        // running, which then opens the line's details.
        main.onNewIntent(run.nextStarted(MainActivity.class));
        assertEquals(0, run.nextStarted(BusDetailsActivity.class).getIntExtra("busIdx", -1));

        // the refresh button and the minute alarm redraw it, here after the colours are changed
        onlyWidget(TransAppWidgetProvider.class);
        prefs().edit().putBoolean(main.getString(R.string.prefs_widgetinvert), true).commit();
        shown.findViewById(R.id.widget_iv_refresh).performClick();
        MainScreenRun.idle();
        // Inverting turns the background opaque white.
        assertEquals(0xFFFFFFFF, background(id));
        prefs().edit().putBoolean(main.getString(R.string.prefs_widgetinvert), false).commit();
        // The alarm repeats every 60000 ms, one minute, and its PendingIntent targets the small
        // provider explicitly.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(60000L, alarm.interval);
        assertEquals(new ComponentName(main, TransAppWidgetProvider.class), shadowOf(alarm.operation).getSavedIntent().getComponent());
        // Inversion was switched back first, so the return to 0xFF212121 proves the alarm itself
        // triggered a redraw.
        alarm.operation.send();
        MainScreenRun.idle();
        assertEquals(0xFF212121, background(id));

        // a row of a line file the city's data no longer holds is dropped when the rows are rewritten
        SQLiteDatabase db = TransportDatabase.getInstance(main).getWritableDatabase();
        // Every row is pointed at a line file the city lacks; updateWidgetsTr1 rewrites the rows
        // and drops such ones, leaving none.
        db.execSQL("UPDATE widgety SET plikLinii = '9a.txt'");
        main.updateWidgetsTr1();
        try (Cursor rows = db.rawQuery("SELECT _id FROM widgety", null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void smallWidgetLayoutFollowsTransparencyAndColoursBlankAndTooManyWidgets() throws Exception {
        loaded("Łąkowice");
        // Nine widgets, ids[0] to ids[8]; only ids[0] gets a line.
        int[] ids = widgets.createWidgets(TransAppWidgetProvider.class, R.layout.widget41_blank, 9);
        timetable(0, 1).onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_small_widget));
        pickWidget(0);
        // Rows are {transparency percent, invert flag, expected colour}; alpha is 255*(100-t)/100,
        // so 40 gives 153 = 0x99 and 20 gives 204 = 0xCC over 0x212121 or, inverted, 0xFFFFFF.
        int[][] settings = {{0, 0, 0xFF212121}, {40, 0, 0x99212121}, {100, 1, 0x00FFFFFF}, {20, 1, 0xCCFFFFFF}};
        for (int[] setting : settings) {
            prefs().edit().putString(main.getString(R.string.prefs_widgettrans), String.valueOf(setting[0]))
                    .putBoolean(main.getString(R.string.prefs_widgetinvert), setting[1] == 1).commit();
            // Redraws all widgets with the just-committed preferences.
            TransAppWidgetProviderCommon.notifyNewWidget(main);
            MainScreenRun.idle();
            assertEquals(setting[2], background(ids[0]));
        }
        // widgets without a line say which they are; past the eighth, there are too many
        assertEquals("2", text(widgets.getViewFor(ids[1]), R.id.widgetblank_nr));
        // The ninth widget takes the too-many layout, showing its number 9 and ending its message
        // with the limit 8.
        assertEquals("9", text(widgets.getViewFor(ids[8]), R.id.widgettoomuch_nr));
        assertTrue(text(widgets.getViewFor(ids[8]), R.id.widgettoomuch_linia).endsWith(" 8"));
    }

    // the large widget

    private static final int[][] LARGE_ROWS = {
            {R.id.widgetlarge_line1, R.id.widgetlarge_linia1, R.id.widgetlarge_kierunek1, R.id.widgetlarge_odjazdy11},
            {R.id.widgetlarge_line2, R.id.widgetlarge_linia2, R.id.widgetlarge_kierunek2, R.id.widgetlarge_odjazdy21},
            {R.id.widgetlarge_line3, R.id.widgetlarge_linia3, R.id.widgetlarge_kierunek3, R.id.widgetlarge_odjazdy31},
            {R.id.widgetlarge_line4, R.id.widgetlarge_linia4, R.id.widgetlarge_kierunek4, R.id.widgetlarge_odjazdy41},
            {R.id.widgetlarge_line5, R.id.widgetlarge_linia5, R.id.widgetlarge_kierunek5, R.id.widgetlarge_odjazdy51}};

    /** The stop and the shown rows' lines and directions of a large widget, sorted (the widget sorts by the next departure). */
    private List<String> largeShown(int widgetId) {
        // Each LARGE_ROWS entry is {row container, line text, direction text, first departure};
        // only the first three are read here.
        View shown = widgets.getViewFor(widgetId);
        List<String> lines = new ArrayList<>();
        for (int[] row : LARGE_ROWS) {
            // Hidden rows are skipped, so the list holds only lines the widget is really showing.
            if (shown.findViewById(row[0]).getVisibility() == View.VISIBLE) {
                lines.add(text(shown, row[1]) + " " + text(shown, row[2]));
            }
        }
        // The stop name is prepended after sorting so it always stays first.
        Collections.sort(lines);
        lines.add(0, text(shown, R.id.widgetlarge_przystanek));
        return lines;
    }

    @Test
    public void largeWidgetShowsTheTr1LinesChosenForAStopFromTheTimetable() throws Exception {
        loaded("Łąkowice");
        // The large provider starts from the same blank layout as the small one.
        int id = widgets.createWidget(TransAppWidgetProviderLarge.class, R.layout.widget41_blank);
        BusDetailsStopTimetableActivity timetable = timetable(0, 1);
        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_big_widget));
        pickWidget(0);
        StopBusForWidgetActivity chooser = Robolectric.buildActivity(StopBusForWidgetActivity.class,
                shadowOf(timetable).getNextStartedActivity()).setup().get();
        assertEquals("Rynek", chooser.stopNameView.getText().toString());
        // the stop's lines, in the order of their next departure at the hour the test runs
        List<String> lineNames = new ArrayList<>(chooser.adapter.lineNames);
        Collections.sort(lineNames);
        assertEquals(Arrays.asList("1", "1", "2", "2"), lineNames);
        // all lines come ticked; line 2 towards Cmentarz is left out
        int toCmentarz = 0;
        // Finds the row by its line file rather than by position, which changes with the time of
        // day.
        while (!"2b.txt".equals(chooser.adapter.getItem(toCmentarz).fileName)) {
            toCmentarz++;
        }
        // Every row starts ticked, so this click unticks that line.
        chooser.linesList.performItemClick(chooser.adapter.getView(toCmentarz, null, chooser.linesList), toCmentarz, toCmentarz);
        // Home saves the remaining three lines and closes; idle lets the widget redraw.
        chooser.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        MainScreenRun.idle();
        assertTrue(chooser.isFinishing());
        assertEquals(Arrays.asList("Rynek", "1 → Dworzec", "1 → Zajezdnia", "2 → Żwirki"), largeShown(id));

        // a tap opens the app at the stop
        widgets.getViewFor(id).findViewById(R.id.widget_main).performClick();
        main.onNewIntent(run.nextStarted(MainActivity.class));
        // The stop tap opens StopLinesActivity with an index into the main screen's stop list,
        // which must map back to Rynek.
        int shownStop = run.nextStarted(StopLinesActivity.class).getIntExtra("stopNr", -1);
        assertEquals("Rynek", main.getStopList().adapter.getItem(shownStop));
    }

    @Test
    public void largeWidgetShowsTheTr2LinesChosenForAStopFromItsScreenAndTheRefreshRedrawsIt() throws Exception {
        // Dębowo is the TR2 sample city; here the chooser is reached from the stop's lines screen,
        // not from a timetable.
        loaded("Dębowo");
        int id = widgets.createWidget(TransAppWidgetProviderLarge.class, R.layout.widget41_blank);
        int stop = 0;
        while (!"Rynek".equals(main.getStopList().adapter.getItem(stop))) {
            stop++;
        }
        main.getStopList().listView.performItemClick(null, stop, stop);
        StopLinesActivity lines = Robolectric.buildActivity(StopLinesActivity.class, run.nextStarted(StopLinesActivity.class)).setup().get();
        lines.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_big_widget));
        pickWidget(0);
        StopBusForWidgetActivity2 chooser = Robolectric.buildActivity(StopBusForWidgetActivity2.class,
                shadowOf(lines).getNextStartedActivity()).setup().get();
        // All four lines are kept, so the fifth row must be GONE.
        assertEquals(4, chooser.adapter.getCount());
        chooser.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        MainScreenRun.idle();
        List<String> shown = largeShown(id);
        assertEquals(Arrays.asList("Rynek", "1 → Dworzec", "1 → Zajezdnia", "2 → Rynek", "2 → Uniwersytet"), shown);
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.widgetlarge_line5).getVisibility());

        onlyWidget(TransAppWidgetProviderLarge.class);
        prefs().edit().putBoolean(main.getString(R.string.prefs_widgetinvert), true).commit();
        widgets.getViewFor(id).findViewById(R.id.widget_iv_refresh).performClick();
        MainScreenRun.idle();
        assertEquals(0xFFFFFFFF, background(id));
        // The redraw may reorder rows, but the sorted set of lines must stay unchanged.
        assertEquals(shown, largeShown(id));

        // a stop no longer among the favourites lists no lines: back warns, then closes
        StopBusForWidgetActivity2 none = Robolectric.buildActivity(StopBusForWidgetActivity2.class,
                new Intent(main, StopBusForWidgetActivity2.class).putExtra("stopNr", -1).putExtra("widgetId", id)).setup().get();
        // With stopNr -1 the chooser has no rows; the first back only warns, the second finishes.
        assertEquals(0, none.adapter.getCount());
        none.onBackPressed();
        none.onBackPressed();
        assertTrue(none.isFinishing());
    }

    @Test
    public void lineChooserWarnsOnceWhenFewerThanTwoLinesAreTickedThenClosesWithoutSaving() throws Exception {
        loaded("Łąkowice");
        int id = widgets.createWidget(TransAppWidgetProviderLarge.class, R.layout.widget41_blank);
        // The chooser is opened directly with stop index 3 and the widget's id, skipping the
        // timetable route.
        StopBusForWidgetActivity chooser = Robolectric.buildActivity(StopBusForWidgetActivity.class,
                new Intent(main, StopBusForWidgetActivity.class).putExtra("stopNr", 3).putExtra("widgetId", id)).setup().get();
        // Clear, reverse (ticking all) and clear again leave nothing ticked; the click below ticks
        // exactly one line.
        chooser.onOptionsItemSelected(new RoboMenuItem(R.id.action_sbfw_clear_selection));
        chooser.onOptionsItemSelected(new RoboMenuItem(R.id.action_sbfw_reverse_selection));
        chooser.onOptionsItemSelected(new RoboMenuItem(R.id.action_sbfw_clear_selection));
        chooser.linesList.performItemClick(chooser.adapter.getView(0, null, chooser.linesList), 0, 0);
        // One ticked line is fewer than two, so the first back shows the toast and stays open.
        chooser.onBackPressed();
        assertEquals(main.getString(R.string.toast_use_small_widget_for_single_line), ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        // The second back closes without saving, so the widget still shows its blank text.
        chooser.onBackPressed();
        MainScreenRun.idle();
        assertTrue(chooser.isFinishing());
        assertEquals("Łąkowice: widżet nr 1, dodaj do niego linię w aplikacji", text(widgets.getViewFor(id), R.id.widgetblank_linia1));
    }
}
