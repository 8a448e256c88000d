/*
 * Drives, for two sample cities in two data formats, the lines tab, a line's stop list, a stop's
 * timetable for one line, a stop's lines and the stop choosers. Each test starts from a loaded
 * main screen and follows the activities that taps start. Helpers read what the screens show: row
 * texts, colours, the share intent, the clipboard and the widgets table. Others set up what they
 * run against: the time and day on the main toolbar, widgets placed on the home screen, and
 * private copies of the served files that a test can edit before the city loads. Each activity is
 * built from the intent its caller started, so the extras passed between screens are checked along
 * the way.
 */
package com.jaltevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.CityDataHandler;
import com.jaltevik.DateSliderDialog;
import com.jaltevik.JaltevikApp;
import com.jaltevik.MainScreenRun;
import com.jaltevik.R;
import com.jaltevik.TransportDatabase;
import com.jaltevik.buslist.BusDetailsActivity;
import com.jaltevik.buslist.BusDetailsStopTimetableActivity;
import com.jaltevik.buslist.NewBusList;
import com.jaltevik.groups.GroupListActivityv1;
import com.jaltevik.groups.GroupListActivityv2;
import com.jaltevik.groups.GroupNewEditActivityv1;
import com.jaltevik.groups.GroupNewEditActivityv2;
import com.jaltevik.tracks.ChooseTrackStartStopActivity;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.widgets.TransAppWidgetProvider;
import com.jaltevik.widgets.TransAppWidgetProviderLarge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

/** The line and stop screens' jobs, run from the start for the TR1 (Łąkowice) and the TR2 (Dębowo) sample city. */
@RunWith(RobolectricTestRunner.class)
public class LineAndStopScreensTest {
    private MainScreenRun run;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    // helpers

    /** The city loaded, and the time and day picked on the main screen's toolbar, as a user picks them. */
    private MainActivity loadedAt(String city, int hour, int dayButton) {
        MainActivity main = run.loaded(city);
        // Tapping the toolbar opens the date slider. Its picker gets the hour with minute zero, a
        // day button is chosen and OK applies them. Idle lets the lists redraw for the new time
        // before they are read.
        main.toolbar.performClick();
        DateSliderDialog slider = (DateSliderDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = slider.findViewById(R.id.drawerTimepicker);
        picker.setHour(hour);
        picker.setMinute(0);
        slider.findViewById(dayButton).performClick();
        slider.findViewById(R.id.dateSliderOkButton).performClick();
        MainScreenRun.idle();
        return main;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the returned screen has its views and adapters
        // ready.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of each row of the list shown in the views with these ids (empty ones left out), joined by " | ". */
    private static List<String> rows(ListView list, int... ids) {
        // Rows are taken straight from the adapter, so rows off screen count too. For example, a
        // row showing "Rynek" and "12:14" becomes "Rynek | 12:14", and a blank field is dropped
        // instead of leaving an empty slot between bars.
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                if (!text(row, id).trim().isEmpty()) {
                    texts.add(text(row, id).trim());
                }
            }
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static int rowOf(ListAdapter adapter, String name) {
        // Items are compared by their string form, so a stop is found by name wherever the sort
        // puts it. A missing name fails the test instead of returning a position.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(String.valueOf(adapter.getItem(i)))) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The text the screen's share action hands to the share chooser. */
    private static String sharedText(Activity screen) {
        // The share action starts a chooser wrapping the send intent, so the text is read from the
        // EXTRA_TEXT of the wrapped intent, not the chooser's.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
    }

    private String clipboard() {
        // The text of the first item of the primary clip, read through the clipboard service of
        // the run's main activity.
        return String.valueOf(run.main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    private String served(String path) throws IOException {
        // Reads a file under the served root as UTF-8, so its Polish letters survive an edit and a
        // re-serve.
        return new String(Files.readAllBytes(new File(run.server.root, path).toPath()), StandardCharsets.UTF_8);
    }

    private List<String> widgetRows() {
        List<String> rows = new ArrayList<>();
        // All the named columns of the widgets table joined with "; " into one string per row, so
        // assertions can match a prefix, a suffix or a piece of it. A null column prints as
        // "null".
        try (Cursor c = TransportDatabase.getInstance(run.main).getReadableDatabase().rawQuery(
                "SELECT id_widget, nazwaLinii, nazwaPrzystanku, kierunek, linijkaRob, przypisy, wiecznyidpatternu, wiecznyidprzystanku FROM widgety", null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i > 0 ? "; " : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Widgets of the app placed on the home screen: small ones, then large ones. */
    private void placeWidgets(int small, int large) {
        // Both providers use the same blank layout. Small widgets are created before large ones,
        // and idle lets whatever their creation queued on the main looper run first.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(run.main));
        widgets.createWidgets(TransAppWidgetProvider.class, R.layout.widget41_blank, small);
        widgets.createWidgets(TransAppWidgetProviderLarge.class, R.layout.widget41_blank, large);
        MainScreenRun.idle();
    }

    /** Taps the item at this place of the popup menu in front (it shows its list in a window of its own). */
    @SuppressWarnings("unchecked")
    private static void pickFromPopup(int position) throws Exception {
        MainScreenRun.idle();
        // A popup menu shows its list in a window of its own, outside the activity's view tree.
        // The platform's global list of window roots is read through reflection, and the last
        // root, the window most recently added, is taken as the popup.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global);
        ListView list = findList(roots.get(roots.size() - 1));
        // Clicking by position goes through the list's item click listener, the same path a tap
        // takes, and the idle after it lets the chosen item take effect.
        list.performItemClick(null, position, position);
        MainScreenRun.idle();
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView under the view, or null when there is
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The served sample files of a format ("tr1", "tr2") made a copy of their own, so that a test may change one. */
    private void copyServed(String format) throws IOException {
        // The format's entry under the served root is deleted and rebuilt from the sample tree.
        // Files.walk yields the source directory first, and copying it to link.resolve("")
        // recreates the directory before its files are copied in, so a test can overwrite one file
        // without touching the samples.
        Path link = new File(run.server.root, format).toPath();
        Files.delete(link);
        Path source = new File("stubs/dataserver/" + format).getAbsoluteFile().toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, link.resolve(source.relativize(file).toString()));
            }
        }
    }

    // the lines tab

    @Test
    public void linesTabOverlayClearsTheFilterAndJumpsToTheLineWhoseRowOpensItsStops() {
        MainActivity main = run.loaded("Dębowo");
        main.switchToTab(2);
        NewBusList lines = main.getBusList();
        // Typing "4" in the search narrows the lines tab to the two lines that match it.
        main.onQueryTextChange("4");
        assertEquals(2, lines.adapter.getCount());

        // The floating button opens an overlay that lists every line in rows of cells: here four
        // lines fill one row and its fifth cell is hidden.
        lines.fabAll.performClick();
        assertEquals(View.VISIBLE, lines.llAllLinesView.getVisibility());
        View cells = lines.lvAll.getAdapter().getView(0, null, lines.lvAll);
        assertEquals(Arrays.asList("1", "2", "3", "4"), Arrays.asList(text(cells, R.id.blai_tv_1), text(cells, R.id.blai_tv_2),
                text(cells, R.id.blai_tv_3), text(cells, R.id.blai_tv_4)));
        assertEquals(View.INVISIBLE, cells.findViewById(R.id.blai_tv_5).getVisibility());
        // Tapping a line in the overlay closes it, clears the filter so all 8 lines are back, and
        // selects that line's row, 4 here, staying on the lines tab.
        cells.findViewById(R.id.blai_tv_3).performClick();
        MainScreenRun.idle();
        assertEquals(View.GONE, lines.llAllLinesView.getVisibility());
        assertEquals(8, lines.adapter.getCount());
        assertEquals(4, lines.listView.getSelectedItemPosition());
        assertEquals(2, main.pager.getCurrentItem());

        // A row of the list opens the line's details with the row's index as busIdx.
        lines.listView.performItemClick(null, 5, 5);
        assertEquals(5, run.nextStarted(BusDetailsActivity.class).getIntExtra("busIdx", -1));
    }

    @Test
    public void numericLineFilterSettingGivesTheLinesTabSearchADigitKeyboard() throws Exception {
        MainActivity main = run.loaded("Łąkowice");
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        SettingsActivity settings = open(SettingsActivity.class, run.nextStarted(SettingsActivity.class));
        // The line filter choice is offered in a popup, where item 0 turns the digit keyboard on.
        settings.onClickLineFilter(null);
        pickFromPopup(0);
        // Only the lines tab (2) uses the digit keyboard; the stops tab (1) keeps text input, so
        // the search's input type follows each tab switch.
        assertEquals(InputType.TYPE_CLASS_TEXT, main.searchView.getInputType());
        main.switchToTab(2);
        assertEquals(InputType.TYPE_CLASS_NUMBER, main.searchView.getInputType());
        main.switchToTab(1);
        assertEquals(InputType.TYPE_CLASS_TEXT, main.searchView.getInputType());

        // kept for the next start, and undone from the settings
        main = run.relaunch();
        run.waitLoaded("Łąkowice");
        main.switchToTab(2);
        assertEquals(InputType.TYPE_CLASS_NUMBER, main.searchView.getInputType());
        settings = open(SettingsActivity.class, new Intent(main, SettingsActivity.class));
        settings.onClickLineFilter(null);
        pickFromPopup(1);
        assertEquals(InputType.TYPE_CLASS_TEXT, main.searchView.getInputType());
    }

    // a line's stops

    @Test
    public void tr1LineShowsItsStopsWithNextDeparturesAndHandsOnItsActions() {
        MainActivity main = loadedAt("Łąkowice", 12, R.id.drawerBtnPon);
        main.getBusList().listView.performItemClick(null, 0, 0);
        BusDetailsActivity line = open(BusDetailsActivity.class, run.nextStarted(BusDetailsActivity.class));
        assertEquals("1 → Zajezdnia", String.valueOf(line.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("Dworzec | 12:10", "Rynek | 12:14", "Śródmieście | 12:17",
                "Łąkowa [NŻ] | 12:20", "Zajezdnia | 12:24"), rows(line.listView, R.id.bdli_tv_stop_name, R.id.bdli_tv_time));

        // a stop starred on the line is a favourite stop
        line.listView.getAdapter().getView(1, null, line.listView).findViewById(R.id.bdli_rl_favorite).performClick();
        CityDataHandler model = JaltevikApp.getCityModel();
        assertTrue(JaltevikApp.getTransitDataModel().stopsById.get(3).favorite);

        // The toolbar star marks the line itself, index 0, as a favourite.
        line.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        assertTrue(model.isLineFavorite(0));
        // The share text opens with the line, its direction, the kind of day and the chosen hour.
        assertTrue(sharedText(line).startsWith("Linia 1 -> Zajezdnia, dzień roboczy, godzina 12:00"));
        line.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy));
        assertTrue(clipboard().contains("Rynek: 12:14"));
        // The map opens in mode 1 with the line's five stops set on the static routeA field.
        line.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_on_map));
        Intent map = run.nextStarted(MyMapActivity.class);
        assertEquals(1, map.getIntExtra("mapmode", -1));
        assertEquals(5, MyMapActivity.routeA.stops.size());

        // Tapping a stop starts its timetable for result, passing the line index, the row tapped
        // and stopNr, the stop's position in the stops tab list.
        line.listView.performItemClick(null, 1, 1);
        Intent stop = shadowOf(line).getNextStartedActivityForResult().intent;
        assertEquals(BusDetailsStopTimetableActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(0, stop.getIntExtra("busIdx", -1));
        assertEquals(1, stop.getIntExtra("childNumber", -1));
        assertEquals("Rynek", main.getStopList().adapter.getItem(stop.getIntExtra("stopNr", -1)));
        assertEquals("Rynek", stop.getStringExtra("stopName"));
    }

    @Test
    public void tr2LineShowsItsStopsWithNextDeparturesAndHandsOnItsActions() {
        // The Dębowo (TR2) city at Monday noon: the first run shown leaves the first stop at
        // 13:30, and the title is just the line name.
        MainActivity main = loadedAt("Dębowo", 12, R.id.drawerBtnPon);
        main.getBusList().listView.performItemClick(null, 1, 1);
        BusDetailsActivity line = open(BusDetailsActivity.class, run.nextStarted(BusDetailsActivity.class));
        assertEquals("1", String.valueOf(line.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("Zajezdnia | 13:30", "Szpital | 13:34", "Rynek | 13:38", "Dworzec | 13:42"),
                rows(line.listView, R.id.bdli_tv_stop_name, R.id.bdli_tv_time));

        // Starring row 2, Rynek, adds stop 102 to the TR2 model's favourites with its flag set.
        line.listView.getAdapter().getView(2, null, line.listView).findViewById(R.id.bdli_rl_favorite).performClick();
        assertNotNull(JaltevikApp.getTr2Model().findFavoriteStopById(102));
        assertTrue(JaltevikApp.getTr2Model().findFavoriteStopById(102).favorite);

        line.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        assertTrue(JaltevikApp.getCityModel().isLineFavorite(1));
        assertTrue(sharedText(line).contains("Rynek: 13:38"));
        // For TR2 the map is the second map activity, opened in mode 3 with direction 1002 as its
        // selected track.
        line.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_on_map));
        assertEquals(3, run.nextStarted(MyMapActivity2.class).getIntExtra("mapmode", -1));
        assertEquals(1002, MyMapActivity2.selectedTrack.getDirectionId());

        // For TR2 the timetable gets the pattern 1002, the stop id 102 and the stop's place 2 in
        // the pattern, along with the line index.
        line.listView.performItemClick(null, 2, 2);
        Intent stop = shadowOf(line).getNextStartedActivityForResult().intent;
        assertEquals(1, stop.getIntExtra("busIdx", -1));
        assertEquals(1002, stop.getIntExtra("pat", -1));
        assertEquals(102, stop.getIntExtra("stop", -1));
        assertEquals(2, stop.getIntExtra("numerwpatternie", -1));
        assertEquals(1, stop.getIntExtra("nrslupkanaliscie", -1));
    }

    // a stop's timetable for a line

    /** The hour, the departures and the label of each row of the timetable. */
    private static List<String> hourRows(BusDetailsStopTimetableActivity timetable) {
        // Hour, departures and label of each row, for example "5 | 5:38", or only the label
        // "Następny dzień" on the separator row.
        return rows(timetable.timetableList, R.id.bsttli_tv_hour, R.id.bsttli_tv_departure_times, R.id.bsttli_tv_label);
    }

    private static int hourColour(BusDetailsStopTimetableActivity timetable, int row) {
        // The hour's text colour is what tells today's rows from the next day's.
        View view = timetable.timetableList.getAdapter().getView(row, null, timetable.timetableList);
        return ((TextView) view.findViewById(R.id.bsttli_tv_hour)).getCurrentTextColor();
    }

    @Test
    public void tr2TimetableOfALineAtAStopByDayWithLegendNextDayFavouriteWidgetAndGoToStop() throws Exception {
        copyServed("tr2");
        // The copied line file gets an extra row of times at and after midnight, some written past
        // 24:00, so the day's list gains a next-day part.
        run.serve("tr2/DBW/1b.txt", served("tr2/DBW/1b.txt") + "R\t\t23:56 24:00 24:04 24:08\n");
        MainActivity main = run.loaded("Dębowo");
        // Two small widgets are placed, so the add-to-widget dialog offers two and position 1
        // takes the second.
        placeWidgets(2, 0);
        main.getBusList().listView.performItemClick(null, 1, 1);
        BusDetailsActivity line = open(BusDetailsActivity.class, run.nextStarted(BusDetailsActivity.class));
        line.listView.performItemClick(null, 2, 2);
        BusDetailsStopTimetableActivity timetable = open(BusDetailsStopTimetableActivity.class,
                shadowOf(line).getNextStartedActivityForResult().intent);
        assertEquals("1 → Dworzec", String.valueOf(timetable.toolbar.getTitle()));
        assertEquals("Rynek", text(timetable.topbarLineLayout, R.id.bstt_tv_stop_name));

        // Popup item 1 is Monday in this timetable's day list.
        timetable.timeLayout.performClick();
        pickFromPopup(1);
        assertEquals("poniedziałek", timetable.timeText.getText().toString());
        // The first row has none of the three texts set, so it reads as empty. After the separator
        // the hours belong to the next day: row 1 ("5") is blue, while row 8 ("0") is grey.
        assertEquals(Arrays.asList("", "5 | 5:38", "6 | 6:38", "7 | 7:38", "8 | 8:14s", "13 | 13:38", "17 | 17:38",
                "Następny dzień", "0 | 0:04"), hourRows(timetable));
        int blue = main.getColor(R.color.material_darek_glowny1_blekitny);
        int grey = main.getColor(R.color.material_darek_glowny2_szary);
        assertEquals(blue, hourColour(timetable, 1));
        assertEquals(grey, hourColour(timetable, 8));

        // the legend of the day's symbols opens and back closes it
        assertEquals(1, timetable.<ViewGroup>findViewById(R.id.bstt_ll_legend).getChildCount());
        timetable.legendToggle.performClick();
        assertEquals(View.VISIBLE, timetable.legendLayout.getVisibility());
        assertTrue(text(timetable.legendLayout, R.id.tablicaprzypisvalue).startsWith("kurs skrócony"));
        // Back closes the open legend first and leaves the screen open.
        timetable.onBackPressed();
        assertEquals(View.GONE, timetable.legendLayout.getVisibility());
        assertFalse(timetable.isFinishing());

        timetable.timeLayout.performClick();
        // Popup item 4 is a day with two departures and no footnotes, so it has no next-day row
        // and its legend toggle is hidden.
        pickFromPopup(4);
        assertEquals(Arrays.asList("", "7 | 7:53", "13 | 13:53"), hourRows(timetable));
        // without a next-day row every hour is today's
        assertEquals(blue, hourColour(timetable, 2));
        assertEquals(View.GONE, timetable.legendToggle.getVisibility());

        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        assertTrue(JaltevikApp.getCityModel().isLineFavorite(1));
        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_small_widget));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(1, widgetRows().size());
        // The stored row carries the widget id, line, stop, direction and the day's departures,
        // and for TR2 it ends with the pattern 1002 and the stop 102.
        assertTrue(widgetRows().get(0), widgetRows().get(0).startsWith("2; 1; Rynek; Dworzec; 5:38 6:38 7:38 8:14s 13:38 17:38"));
        assertTrue(widgetRows().get(0), widgetRows().get(0).endsWith("; 1002; 102"));

        // Going to the stop finishes the timetable with result 105, starts the stop's lines screen
        // and switches the main screen to the stops tab (1).
        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.action_goto_stop));
        assertEquals(105, shadowOf(timetable).getResultCode());
        Intent stop = run.nextStarted(StopLinesActivity.class);
        assertEquals("Rynek", main.getStopList().adapter.getItem(stop.getIntExtra("stopNr", -1)));
        assertEquals(1, main.pager.getCurrentItem());
    }

    @Test
    public void tr1TimetableOfAStopsLineWithLegendFavouriteStopMapWidgetsAndRouteEnds() throws Exception {
        copyServed("tr1");
        // One more departure, 24:14, follows the last 22:14a on the copied line file, giving the
        // TR1 day a next-day time.
        run.serve("tr1/2/1a.txt", served("tr1/2/1a.txt").replace("22:14a", "22:14a 24:14"));
        // at 5:00 line 1 towards Zajezdnia leaves Rynek first, so it heads the stop's lines
        MainActivity main = loadedAt("Łąkowice", 5, R.id.drawerBtnPon);
        placeWidgets(1, 1);
        // Rynek is found by name in the stops tab, and the first of its lines is opened.
        main.getStopList().listView.performItemClick(null, rowOf(main.getStopList().adapter, "Rynek"), 0);
        StopLinesActivity stop = open(StopLinesActivity.class, run.nextStarted(StopLinesActivity.class));
        stop.linesListView.performItemClick(null, 0, 0);
        BusDetailsStopTimetableActivity timetable = open(BusDetailsStopTimetableActivity.class, shadowOf(stop).getNextStartedActivity());
        assertEquals("Rynek", String.valueOf(timetable.toolbar.getTitle()));
        // In stop view the top bar shows the line, where it comes from and where it goes.
        assertEquals(Arrays.asList("1", "Dworzec →", "Zajezdnia"), Arrays.asList(text(timetable.topbarStopLayout, R.id.bstt_tv_bus_name),
                text(timetable.topbarStopLayout, R.id.bstt_tv_stop_direction_form), text(timetable.topbarStopLayout, R.id.bstt_tv_stop_direction_to)));

        timetable.timeLayout.performClick();
        // Popup item 2 here is a day whose 24:14 shows as »0:14, marked as the next day on both
        // hour and time, and 7:14 and 7:44 share one hour row.
        pickFromPopup(2);
        assertEquals(Arrays.asList("", "5 | 5:14", "6 | 6:14", "7 | 7:14  7:44", "8 | 8:14", "12 | 12:14", "16 | 16:14", "22 | 22:14a", "»0 | »0:14"),
                hourRows(timetable));
        timetable.legendToggle.performClick();
        // The legend's key is the footnote letter a of 22:14a.
        assertEquals("a", text(timetable.legendLayout, R.id.tablicaprzypiskey));
        timetable.timeLayout.performClick();
        pickFromPopup(5);
        // Day 5 has two departures, at 8:49 and 14:49.
        assertEquals(Arrays.asList("", "8 | 8:49", "14 | 14:49"), hourRows(timetable));
        // the legend closed, a day without footnotes hides its toggle and a day with them shows it
        timetable.separatorView.performClick();
        timetable.timeLayout.performClick();
        pickFromPopup(5);
        assertEquals(View.GONE, timetable.legendToggle.getVisibility());
        timetable.timeLayout.performClick();
        pickFromPopup(2);
        assertEquals(View.VISIBLE, timetable.legendToggle.getVisibility());
        timetable.timeLayout.performClick();
        pickFromPopup(5);
        // leading times before midnight are skipped, and each departure keeps its own footnote
        BusDetailsStopTimetableActivity.LineTimetableAdapter skipped = timetable.new LineTimetableAdapter(
                main, new int[]{-10, 480, 495}, new HashMap<>(), "  a b ", 3);
        // Minutes 480 and 495 are 8:00 and 8:15, and the -10 entry is dropped. The letters a and b
        // of the footnote string end up on those two times, which fall in row 1 after the empty
        // first row.
        assertEquals("[8:00a, 8:15b]", skipped.rows.get(1).departures.toString());

        // On this timetable the star marks the stop, id 3, as a favourite, not the line.
        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        assertTrue(JaltevikApp.getTransitDataModel().stopsById.get(3).favorite);
        assertTrue(sharedText(timetable).startsWith("Linia 1 -> Zajezdnia, przystanek Rynek"));
        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_on_map));
        // The map opens in mode 0 with Rynek as the first stop on routeA.
        assertEquals(0, run.nextStarted(MyMapActivity.class).getIntExtra("mapmode", -1));
        assertEquals("Rynek", MyMapActivity.routeA.stops.get(0).name);

        // The large widget flow starts the widget's line chooser with stop index 3 and the id of
        // the one large widget placed.
        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_big_widget));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent lines = shadowOf(timetable).getNextStartedActivity();
        assertEquals("com.jaltevik.commons.StopBusForWidgetActivity", lines.getComponent().getClassName());
        assertEquals(3, lines.getIntExtra("stopNr", -1));
        assertEquals(AppWidgetManager.getInstance(main).getAppWidgetIds(new ComponentName(main,
                TransAppWidgetProviderLarge.class))[0], lines.getIntExtra("widgetId", -1));
        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_small_widget));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The small widget row lists 0:14 without the next-day mark and stores the legend line of
        // footnote a.
        assertTrue(widgetRows().get(0), widgetRows().get(0).contains("; 1; Rynek; Zajezdnia; 5:14 6:14 7:14 7:44 8:14 12:14 16:14 22:14a 0:14; a - kurs do zajezdni; "));

        // Choosing the route start finishes the timetable and fills the planner's start. The
        // timetable is then opened again from the stop screen to set the end, and both names show
        // in upper case.
        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.action_as_rout_start));
        assertTrue(timetable.isFinishing());
        stop.linesListView.performItemClick(null, 0, 0);
        open(BusDetailsStopTimetableActivity.class, shadowOf(stop).getNextStartedActivity())
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_as_rout_finish));
        assertEquals("RYNEK", main.getTrackList().fromName.getText().toString());
        assertEquals("RYNEK", main.getTrackList().toName.getText().toString());
    }

    // the stops tab and a stop's lines

    private static List<String> lineRows(StopLinesActivity stop) {
        return rows(stop.linesListView, R.id.sbli_tv_bus_name, R.id.sbli_tv_direction_from, R.id.sbli_tv_direction_to, R.id.sbli_tv_time);
    }

    @Test
    public void tr1StopsLinesWithNextDeparturesEachRowActingOnItsOwnLine() throws Exception {
        copyServed("tr1");
        // 14:26 gets a new footnote b, and the legend file gets b's line, so both reach the share
        // text and the widget.
        run.serve("tr1/2/2b.txt", served("tr1/2/2b.txt").replace("14:26", "14:26b"));
        run.serve("tr1/2/legenda.txt", served("tr1/2/legenda.txt") + "b\tprzez Lipową\n");
        MainActivity main = loadedAt("Łąkowice", 6, R.id.drawerBtnPon);
        placeWidgets(1, 0);
        main.getStopList().listView.performItemClick(null, rowOf(main.getStopList().adapter, "Lipowa"), 0);
        StopLinesActivity stop = open(StopLinesActivity.class, run.nextStarted(StopLinesActivity.class));
        assertEquals("Lipowa", String.valueOf(stop.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("2 | 2 → | Żwirki | 6:09", "2 | 2 → | Cmentarz | 6:26"), lineRows(stop));
        // the times coloured by the minutes to go (9 and 26), as on the line's screen
        for (int i = 0; i < 2; i++) {
            View timeRow = stop.linesListView.getAdapter().getView(i, null, stop.linesListView);
            assertEquals(UtilsCommon.colorForLevel(7), ((TextView) timeRow.findViewById(R.id.sbli_tv_time)).getCurrentTextColor());
        }

        // the star of a row is its line's (2a, the third of the lines tab), whatever the row
        stop.linesListView.getAdapter().getView(0, null, stop.linesListView).findViewById(R.id.sbli_rl_favorite).performClick();
        CityDataHandler model = JaltevikApp.getCityModel();
        assertTrue(model.isLineFavorite(2));
        assertFalse(model.isLineFavorite(0));

        // The toolbar star marks the stop itself, found again by name in the stops tab.
        stop.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        assertTrue(model.isStopFavorite(rowOf(main.getStopList().adapter, "Lipowa")));
        // Each line gets one share row with its departures from the chosen hour, three here, and
        // keeps the footnote letter on 14:26b.
        assertEquals("Przystanek Lipowa, dzień roboczy, godzina 6:00\nLinia 2: 6:09 7:09 8:09\nLinia 2: 6:26 7:26 14:26b\n", sharedText(stop));
        stop.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy));
        assertTrue(clipboard().startsWith("Przystanek Lipowa"));

        // the row's timetable puts that line at the stop on a small widget, with its footnotes there
        stop.linesListView.performItemClick(null, 1, 1);
        Intent row = shadowOf(stop).getNextStartedActivity();
        assertEquals(3, row.getIntExtra("busIdx", -1));
        BusDetailsStopTimetableActivity timetable = open(BusDetailsStopTimetableActivity.class, row);
        timetable.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_small_widget));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Where a TR2 row held pattern and stop ids, a TR1 row holds -1, and widget 1 is the only
        // small widget placed.
        assertEquals(Arrays.asList("1; 2; Lipowa; Cmentarz; 6:26 7:26 14:26b; b - przez Lipową; -1; -1"), widgetRows());

        // Route start from the stop screen finishes it and puts the stop name in upper case on the
        // planner.
        stop.onOptionsItemSelected(new RoboMenuItem(R.id.action_as_rout_start));
        assertTrue(stop.isFinishing());
        assertEquals("LIPOWA", main.getTrackList().fromName.getText().toString());
    }

    @Test
    public void tr2StopsLinesWithNextDeparturesHandOnTheirMapWidgetAndRouteActions() {
        MainActivity main = loadedAt("Dębowo", 12, R.id.drawerBtnPon);
        placeWidgets(0, 1);
        main.getStopList().listView.performItemClick(null, rowOf(main.getStopList().adapter, "Szpital"), 0);
        StopLinesActivity stop = open(StopLinesActivity.class, run.nextStarted(StopLinesActivity.class));
        assertEquals("Szpital", String.valueOf(stop.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("1 | 1 → | Zajezdnia | 12:08", "1 | 1 → | Dworzec | 13:34"), lineRows(stop));

        // For TR2 the stop's map opens the second map activity in mode 0 with the stop on its
        // static selectedStop field.
        stop.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_on_map));
        assertEquals(0, run.nextStarted(MyMapActivity2.class).getIntExtra("mapmode", -1));
        assertEquals("Szpital", MyMapActivity2.selectedStop.getName());
        stop.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_big_widget));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent lines = shadowOf(stop).getNextStartedActivity();
        // The TR2 widget flow uses the second widget activity and passes the stop id, 103, rather
        // than a list position.
        assertEquals("com.jaltevik.commons.StopBusForWidgetActivity2", lines.getComponent().getClassName());
        assertEquals(103, lines.getIntExtra("stopNr", -1));

        stop.linesListView.performItemClick(null, 1, 1);
        Intent row = shadowOf(stop).getNextStartedActivity();
        // A row opens the timetable in stop view, with no place in the pattern (-1) and the stop
        // id 103.
        assertTrue(row.getBooleanExtra("busStopView", false));
        assertEquals(-1, row.getIntExtra("numerwpatternie", 0));
        assertEquals(103, row.getIntExtra("stop", -1));

        stop.onOptionsItemSelected(new RoboMenuItem(R.id.action_as_rout_finish));
        // The TR2 planner shows the end name as written, not in upper case.
        assertEquals("Szpital", main.getTrackList2().toValue.getText().toString());
    }

    // the stop choosers

    /** The route planner's start row tapped and "stop" picked as its kind: the stop chooser it then opens. */
    private Intent plannerStopChooser(View startRow, Class<? extends Activity> chooser) {
        // Tapping the row starts the kind chooser. It is answered by hand with result code 16,
        // which the main screen takes as the stop kind, and it then starts the stop chooser for
        // result.
        startRow.performClick();
        Intent kind = run.nextStarted(ChooseTrackStartStopActivity.class);
        shadowOf(run.main).receiveResult(kind, 16, null);
        return run.nextStarted(chooser);
    }

    @Test
    public void tr1ChooserSearchesAStopForTheRouteStartAndPicksSeveralForAGroup() {
        MainActivity main = run.loaded("Łąkowice");
        Intent asked = plannerStopChooser(main.getTrackList().fromLayout, StopChooserActivity.class);
        StopChooserActivity chooser = open(StopChooserActivity.class, asked);
        assertEquals(main.getString(R.string.label_track_start), String.valueOf(chooser.toolbar.getTitle()));
        // Ten stops before filtering. " lakowa " is matched after trimming and without Polish
        // letters, and finds only Łąkowa.
        assertEquals(10, chooser.stopListView.getCount());
        chooser.onQueryTextChange(" lakowa ");
        assertEquals(1, chooser.stopListView.getCount());
        chooser.stopListView.performItemClick(chooser.stopListView.getAdapter().getView(0, null, chooser.stopListView), 0, 0);
        // The pick is sent in the result code alone, as 1000000 plus the stop's number, 1 here,
        // with no data intent.
        assertEquals(1000000 + 1, shadowOf(chooser).getResultCode());
        shadowOf(main).receiveResult(asked, shadowOf(chooser).getResultCode(), null);
        assertEquals("ŁĄKOWA", main.getTrackList().fromName.getText().toString());

        main.navigationView.getMenu().performIdentifierAction(R.id.menu_stops_group, 0);
        GroupListActivityv1 groups = open(GroupListActivityv1.class, run.nextStarted(GroupListActivityv1.class));
        groups.fabNewGroup.performClick();
        GroupNewEditActivityv1 group = open(GroupNewEditActivityv1.class, shadowOf(groups).getNextStartedActivity());
        group.findViewById(R.id.group_fab_new_group).performClick();
        asked = shadowOf(group).getNextStartedActivityForResult().intent;
        // The group editor opens the same chooser in multimode, so taps pick stops instead of
        // finishing.
        assertTrue(asked.getBooleanExtra("multimode", false));
        chooser = open(StopChooserActivity.class, asked);
        // Four taps on rows 0, 2, 2 and 4: the second tap on row 2 takes it back out, so two stops
        // are returned.
        for (int row : new int[] {0, 2, 2, 4}) {
            chooser.stopListView.performItemClick(chooser.stopListView.getAdapter().getView(row, null, chooser.stopListView), row, row);
        }
        // Back returns the picks with result code 20, and the group editor takes them into its
        // group.
        chooser.onBackPressed();
        assertEquals(20, shadowOf(chooser).getResultCode());
        shadowOf(group).receiveResult(asked, 20, shadowOf(chooser).getResultIntent());
        assertEquals(2, group.group.stopNames.size());
    }

    @Test
    public void tr2ChooserSearchesAStopForTheRouteStartAndPicksSeveralForAGroup() {
        MainActivity main = run.loaded("Dębowo");
        Intent asked = plannerStopChooser(main.getTrackList2().rlFrom, StopChooserActivity2.class);
        StopChooserActivity2 chooser = open(StopChooserActivity2.class, asked);
        assertEquals(10, chooser.stopListView.getCount());
        chooser.onQueryTextChange("sluza");
        assertEquals(1, chooser.stopListView.getCount());
        chooser.stopListView.performItemClick(chooser.stopListView.getAdapter().getView(0, null, chooser.stopListView), 0, 0);
        // The TR2 result code is 1000000 plus 110, the number Śluza is sent with, which is larger
        // than any row of the ten-row list.
        assertEquals(1000000 + 110, shadowOf(chooser).getResultCode());
        shadowOf(main).receiveResult(asked, shadowOf(chooser).getResultCode(), null);
        // The TR2 planner shows the start name as written, not in upper case.
        assertEquals("Śluza", main.getTrackList2().fromValue.getText().toString());

        main.navigationView.getMenu().performIdentifierAction(R.id.menu_stops_group, 0);
        GroupListActivityv2 groups = open(GroupListActivityv2.class, run.nextStarted(GroupListActivityv2.class));
        groups.fabNewGroup.performClick();
        GroupNewEditActivityv2 group = open(GroupNewEditActivityv2.class, shadowOf(groups).getNextStartedActivity());
        group.findViewById(R.id.group_fab_new_group).performClick();
        asked = shadowOf(group).getNextStartedActivityForResult().intent;
        chooser = open(StopChooserActivity2.class, asked);
        for (int row : new int[] {1, 3}) {
            chooser.stopListView.performItemClick(chooser.stopListView.getAdapter().getView(row, null, chooser.stopListView), row, row);
        }
        // The toolbar's home button also returns the picks with 20, and the TR2 group keeps stop
        // ids rather than names.
        chooser.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(20, shadowOf(chooser).getResultCode());
        shadowOf(group).receiveResult(asked, 20, shadowOf(chooser).getResultIntent());
        assertEquals(2, group.group.stopIds.size());
    }
}
