package com.jaltevik.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.HolidayCalendar;
import com.jaltevik.MainScreenRun;
import com.jaltevik.R;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.buslist.BusDetailsActivity;
import com.jaltevik.buslist.BusDetailsStopTimetableActivity;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher widgets, placed by the launcher and filled from the app's screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /** Line 1 towards Zajezdnia at Rynek in the sample TR1 city: working day, Saturday, Sunday. */
    private static final String[] RYNEK_LINE_1 = {"5:14 6:14 7:14 7:44 8:14 12:14 16:14 22:14a", "6:34 9:34 12:34 15:34", "8:49 14:49"};

    private MainScreenRun run;
    private MainActivity main;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    private void loaded(String city) {
        main = run.loaded(city);
        widgets = shadowOf(AppWidgetManager.getInstance(main));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int background(int widgetId) {
        return ((ColorDrawable) widgets.getViewFor(widgetId).findViewById(R.id.widget_main).getBackground()).getColor();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    /** The timetable screen of the line at the lines tab's position, at the stop in the line's row. */
    private BusDetailsStopTimetableActivity timetable(int line, int stop) {
        main.getBusList().listView.performItemClick(null, line, line);
        BusDetailsActivity details = Robolectric.buildActivity(BusDetailsActivity.class, run.nextStarted(BusDetailsActivity.class)).setup().get();
        details.listView.performItemClick(null, stop, stop);
        return Robolectric.buildActivity(BusDetailsStopTimetableActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
    }

    /** Picks the widget in the list dialog in front (0 for widget 1). */
    private static void pickWidget(int which) {
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(which, null, choices), which, which);
        MainScreenRun.idle();
    }

    /** The next three of a day's departures from now, as a widget shows them ("" where the day has no more). */
    private static List<String> nextThree(String[] days) {
        int now = UtilsCommon.currentMinutes();
        List<String> next = new ArrayList<>();
        for (String departure : days[ConstJ.dayTypeCode(HolidayCalendar.getDayType())].split(" ")) {
            String[] time = departure.replaceAll("[a-z]", "").split(":");
            if (next.size() < 3 && Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]) >= now) {
                next.add(departure);
            }
        }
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
        int id = widgets.createWidget(TransAppWidgetProvider.class, R.layout.widget41_blank);
        assertEquals("Łąkowice: widżet nr 1, dodaj do niego linię w aplikacji", text(widgets.getViewFor(id), R.id.widgetblank_linia1));

        // line 1 towards Zajezdnia at its second stop, put on widget 1
        timetable(0, 1).onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_small_widget));
        pickWidget(0);
        View shown = widgets.getViewFor(id);
        assertEquals("Rynek", text(shown, R.id.widget_przystanek));
        assertEquals("1", text(shown, R.id.widget_linia));
        assertEquals("→ Zajezdnia", text(shown, R.id.widget_kierunek));
        assertEquals(nextThree(RYNEK_LINE_1), Arrays.asList(text(shown, R.id.widget_odjazdy1),
                text(shown, R.id.widget_odjazdy2), text(shown, R.id.widget_odjazdy3)));
        // Android 8 and later hand a manifest receiver no implicit broadcast
        List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        assertEquals(main.getPackageName(), sent.get(sent.size() - 1).getPackage());

        // a tap opens the app at that line
        shown.findViewById(R.id.widget_main).performClick();
        main.onNewIntent(run.nextStarted(MainActivity.class));
        assertEquals(0, run.nextStarted(BusDetailsActivity.class).getIntExtra("busIdx", -1));

        // the refresh button and the minute alarm redraw it, here after the colours are changed
        onlyWidget(TransAppWidgetProvider.class);
        prefs().edit().putBoolean(main.getString(R.string.prefs_widgetinvert), true).commit();
        shown.findViewById(R.id.widget_iv_refresh).performClick();
        MainScreenRun.idle();
        assertEquals(0xFFFFFFFF, background(id));
        prefs().edit().putBoolean(main.getString(R.string.prefs_widgetinvert), false).commit();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(60000L, alarm.interval);
        assertEquals(new ComponentName(main, TransAppWidgetProvider.class), shadowOf(alarm.operation).getSavedIntent().getComponent());
        alarm.operation.send();
        MainScreenRun.idle();
        assertEquals(0xFF212121, background(id));
    }

    @Test
    public void smallWidgetLayoutFollowsTransparencyAndColoursBlankAndTooManyWidgets() throws Exception {
        loaded("Łąkowice");
        int[] ids = widgets.createWidgets(TransAppWidgetProvider.class, R.layout.widget41_blank, 9);
        timetable(0, 1).onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_small_widget));
        pickWidget(0);
        int[][] settings = {{0, 0, 0xFF212121}, {40, 0, 0x99212121}, {100, 1, 0x00FFFFFF}, {20, 1, 0xCCFFFFFF}};
        for (int[] setting : settings) {
            prefs().edit().putString(main.getString(R.string.prefs_widgettrans), String.valueOf(setting[0]))
                    .putBoolean(main.getString(R.string.prefs_widgetinvert), setting[1] == 1).commit();
            TransAppWidgetProviderCommon.notifyNewWidget(main);
            MainScreenRun.idle();
            assertEquals(setting[2], background(ids[0]));
        }
        // widgets without a line say which they are; past the eighth, there are too many
        assertEquals("2", text(widgets.getViewFor(ids[1]), R.id.widgetblank_nr));
        assertEquals("9", text(widgets.getViewFor(ids[8]), R.id.widgettoomuch_nr));
        assertTrue(text(widgets.getViewFor(ids[8]), R.id.widgettoomuch_linia).endsWith(" 8"));
    }
}
