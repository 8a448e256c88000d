/*
 * Drives the main screen's route planner under Robolectric, for both the TR1 planner
 * (NewTrackList) and the TR2 planner (NewTrackList2). The tests cover picking each kind of route
 * end, swapping ends, setting options, running searches, reading the results and details screens,
 * and the refusals and dialogs that bad input brings. Each test loads a city through a
 * MainScreenRun created before it and stopped after it, and keeps the MainActivity it returns in
 * main. Screens the planner starts for a result are found with open(), which records their request
 * code, and their result goes back through answer(), so open must come before answer for every
 * such screen. Screen contents are compared as the "|"-joined strings that texts() builds.
 */
package com.jaltevik.tracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.TimePicker;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltevik.BusStop;
import com.jaltevik.DateSliderDialog;
import com.jaltevik.FavoritesAdapter;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.JaltevikApp;
import com.jaltevik.MainScreenRun;
import com.jaltevik.NearestStopsFinder;
import com.jaltevik.Stop;
import com.jaltevik.activities.MyMapActivity2;
import com.jaltevik.activities.StopChooserActivity2;
import com.jaltevik.tr2.track.TrackFavEntry2;
import com.jaltevik.trcommonj.ConstJ;
import com.jaltevik.TransportDatabase;
import com.jaltevik.activities.AdresyActivity;
import com.jaltevik.activities.MyMapActivity;
import com.jaltevik.trcommon.TrackFavEntry;
import com.jaltevik.R;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.StopChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The route planner's jobs run from the main screen, for the TR1 city Łąkowice and the TR2 city Dębowo. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {
    /**
     * Fixture made fresh before each test and stopped after it; tests get the loaded main screen
     * from it and take the intents the app started from it.
     */
    private MainScreenRun run;
    /**
     * Main screen of the running test, set first thing in every test; open, answer, addGroups,
     * mainScreenTime and openFavouriteRoute all act on it, so they fail with a null main if called
     * before it is set.
     */
    private MainActivity main;
    /**
     * Request code of the last screen open() found, which answer() hands back with the result.
     * Where a screen is built some other way (pointOnMap), the test sets this value by hand before
     * calling answer().
     */
    private int request;
    /**
     * Controller of the last results screen built by results() or leftBeforeTheSearchRanAndBack();
     * kept so that callers can still drive that screen's lifecycle afterwards, as details() and
     * the TR2 search loop do.
     */
    private ActivityController<? extends Activity> resultsScreen;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed or not, so the run is always stopped before the next test
        // makes a new one.
        run.stop();
    }

    /** The screen of the class MainActivity started for a result, set up; its request code kept for answer(). */
    private <T extends Activity> T open(Class<T> type) {
        // A one-element array, because the lambda below may only capture effectively final locals
        // but must hand the found entry back.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Each check takes the next started-for-result entry off the shadow's queue. Entries aimed
        // at another class are overwritten and dropped, so only a start of the wanted class ends
        // the wait.
        MainScreenRun.waitFor(() -> {
            next[0] = shadowOf(main).getNextStartedActivityForResult();
            return next[0] != null && type.getName().equals(next[0].intent.getComponent().getClassName());
        });
        // The request code MainActivity used is kept so that answer() reports the result under the
        // same code and the right branch of onActivityResult handles it.
        request = next[0].requestCode;
        // The screen is built from the very intent MainActivity started, so the extras the planner
        // put on it reach the screen; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(type, next[0].intent).setup().get();
    }

    /** The screen's result handed back to MainActivity, as Android does once it has finished. */
    private void answer(Activity screen) {
        // The screen must already have called finish(). A chooser that stays open after a tap
        // fails here, rather than going on with a result it never gave.
        assertTrue(screen.isFinishing());
        // Hands the result over by hand: the result code and data the shadow recorded from
        // setResult go straight into MainActivity.onActivityResult, under the code open() saved.
        main.onActivityResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Lets the work the result set off run before the test reads the planner.
        MainScreenRun.idle();
    }

    /** Taps the row of the list showing the text (an adapter row's own text or its item's). */
    private static void tapRow(ListView list, String text) {
        // Rows are built fresh with getView(i, null, list), so a match is found for every adapter
        // position and not only for rows that are laid out on screen.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // A row matches when its item's String.valueOf equals the text, or when any TextView
            // inside the row has exactly that text; the first matching position wins.
            if (text.equals(String.valueOf(adapter.getItem(i))) || contains(row, text)) {
                // The click goes through the list with the built row, its position and its id, so
                // the list's item-click listener gets the same arguments a real tap would give it.
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        // No row matched: the error names the missing text.
        throw new AssertionError(text + " not listed");
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the given text. A
     * partial match does not count, and a view that is neither a TextView nor a ViewGroup gives
     * false.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (contains(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An end's kind picked on the kinds screen opened from the planner's start or finish row. */
    private void pickKind(View endRow, int kindLabel) {
        // A tap on the start or finish row opens the kinds chooser for a result; the label is
        // resolved through main so it matches the row text the chooser shows.
        endRow.performClick();
        ChooseTrackStartStopActivity kinds = open(ChooseTrackStartStopActivity.class);
        tapRow(kinds.listView, main.getString(kindLabel));
        // Once the kind is returned, the planner goes on to start the chooser or screen for that
        // kind, which the caller then picks up with open() or run.nextStarted().
        answer(kinds);
    }

    /**
     * Linear search of the TR1 model's stops for the first one with exactly this name, returning
     * its id. A missing name fails with the name as the message.
     */
    private static int tr1Stop(String name) {
        for (BusStop stop : JaltevikApp.getTransitDataModel().stops) {
            if (stop.name.equals(name)) {
                return stop.id;
            }
        }
        throw new AssertionError(name);
    }

    /** Two groups of the city, stored as the group editor stores them. */
    private void addGroups(String... stopsOfGroups) {
        TransportDatabase db = TransportDatabase.getInstance(main);
        for (String group : stopsOfGroups) {
            // The split keeps any spaces, so callers write names with commas only and no spaces
            // after them.
            String[] stops = group.split(",");
            int id = db.insertGroup("Grupa " + stops[0], MainActivity.getCityId());
            for (String stop : stops) {
                // A FavoritesListModel (the TR2 city) stores an element by the stop's permanent
                // id, looked up by name; the other model stores the stop's name directly. Both
                // calls pass 2 as the last argument.
                if (JaltevikApp.getCityModel() instanceof FavoritesListModel) {
                    db.insertGroupElementV2(JaltevikApp.getTr2Model().findFavoriteStopByName(stop).getPermanentId(), id, 2);
                } else {
                    db.insertGroupElement(stop, id, 2);
                }
            }
        }
        // The groups were written straight to the database, so the city model reloads them; only
        // then do the group choosers list them.
        JaltevikApp.getCityModel().loadGroups();
    }

    @Test
    public void tr1RouteEndsOfEachKindAndSwapped() {
        main = run.loaded("Łąkowice");
        NewTrackList planner = main.getTrackList();
        // Toggles Szkoła as a favourite, so the favourite-stop chooser later shows it as its only
        // row (asserted below).
        JaltevikApp.getTransitDataModel().toggleStopById(tr1Stop("Szkoła"));
        // Makes "Grupa Rynek" with two stops and "Grupa Dworzec" with Dworzec alone.
        addGroups("Rynek,Lipowa", "Dworzec");

        pickKind(planner.fromLayout, R.string.label_track_place_kind_stop);
        StopChooserActivity stops = open(StopChooserActivity.class);
        tapRow(stops.stopListView, "Rynek");
        answer(stops);
        // Choosing a plain stop makes the start point carry that stop's name.
        assertEquals("Rynek", planner.startPoint.getName());

        pickKind(planner.toLayout, R.string.label_track_place_kind_fav_stop);
        stops = open(StopChooserActivity.class);
        assertEquals(1, stops.stopListView.getAdapter().getCount());
        tapRow(stops.stopListView, "Szkoła");
        answer(stops);
        assertEquals("Szkoła", planner.endPoint.getName());

        // Swapping exchanges the two points, names and all.
        planner.swapButton.performClick();
        assertEquals("Szkoła", planner.startPoint.getName());
        assertEquals("Rynek", planner.endPoint.getName());

        pickKind(planner.toLayout, R.string.label_track_place_kind_stops_group);
        ChooseGroupActivity groups = open(ChooseGroupActivity.class);
        tapRow(groups.listView, "Grupa Dworzec");
        answer(groups);
        assertEquals(TrackFavEntry.RodzajMiejsca.GRUPA, planner.endPoint.getPlaceType());
        assertEquals("Grupa Dworzec", planner.endPoint.getName());
        // Grupa Dworzec holds a single stop, so the end resolves to a single route index.
        assertEquals(1, planner.routeIndicesFor(planner.endPoint).length);

        // a point on the map: the planner sends the end's point and takes the ticked stops the map returns
        pickKind(planner.fromLayout, R.string.label_track_place_kind_map);
        // The map screen is started without a result request here, so its reply is given by
        // calling onActivityResult with request code 7 by hand.
        Intent map = run.nextStarted(MyMapActivity.class);
        assertEquals(4, map.getIntExtra("mapmode", 0));
        // The map's reply carries a point in x and y and the ticked stops as p0, p1, and so on.
        // The planner turns them into an ad hoc group whose indices are 3 and 4, in the order
        // given.
        main.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("x", 19480100).putExtra("y", 51770200)
                .putExtra("p0", 3).putExtra("p1", 4));
        assertEquals(TrackFavEntry.RodzajMiejsca.GRUPAADHOC, planner.startPoint.getPlaceType());
        assertArrayEquals(new int[] {3, 4}, planner.routeIndicesFor(planner.startPoint));
        // A map point has no stop name, so the planner labels it with the generic
        // label_place_on_map string.
        assertEquals(main.getString(R.string.label_place_on_map), planner.endpointLabel(planner.startPoint));

        // an address: the found address goes on to the map, whose point becomes the end
        pickKind(planner.toLayout, R.string.label_track_place_kind_address);
        Intent address = run.nextStarted(AdresyActivity.class);
        // The address screen's reply (address, mapmode 5, point) is passed with the mapmode the
        // planner had put on that screen's intent as its result code; the planner then opens the
        // map with mapmode 5.
        main.onActivityResult(10, address.getIntExtra("mapmode", 0), new Intent().putExtra("address", "Lipowa 5, Łąkowice")
                .putExtra("mapmode", 5).putExtra("x", 19480100).putExtra("y", 51770200));
        map = run.nextStarted(MyMapActivity.class);
        assertEquals(5, map.getIntExtra("mapmode", 0));
        // The map's reply with one ticked stop, p0 = 2, completes the end: it is named by the
        // address and resolves to the index 2.
        main.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("x", 19480100).putExtra("y", 51770200)
                .putExtra("p0", 2));
        assertEquals("Lipowa 5, Łąkowice", planner.endPoint.getName());
        assertArrayEquals(new int[] {2}, planner.routeIndicesFor(planner.endPoint));
    }

    @Test
    public void leavingTheGroupChooserKeepsTheEndAndAnyGroupRowIsAGroup() {
        main = run.loaded("Łąkowice");
        NewTrackList planner = main.getTrackList();
        // Ten single-stop groups. The chosen one, "Grupa Ćmielowska", is the tenth row, and tapRow
        // reaches it because it builds every row through the adapter.
        addGroups("Rynek", "Lipowa", "Dworzec", "Szkoła", "Żwirki", "Cmentarz", "Zajezdnia", "Łąkowa", "Śródmieście", "Ćmielowska");
        String start = planner.startPoint.getName();
        pickKind(planner.fromLayout, R.string.label_track_place_kind_stops_group);
        ChooseGroupActivity groups = open(ChooseGroupActivity.class);
        // Leaving with back makes no choice: the chooser still finishes (answer() checks this) and
        // the start point keeps its old name.
        groups.onBackPressed();
        answer(groups);
        assertEquals(start, planner.startPoint.getName());

        pickKind(planner.toLayout, R.string.label_track_place_kind_stops_group);
        groups = open(ChooseGroupActivity.class);
        tapRow(groups.listView, "Grupa Ćmielowska");
        answer(groups);
        assertEquals("Grupa Ćmielowska", planner.endPoint.getName());
    }

    /** Android's location on, the app let use it, and this position given to it. */
    private static Location position(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both location permissions and switches on location and the GPS provider. The
        // position is only built here, not delivered; callers send it with simulateLocation once
        // the screen is listening.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy and time are filled in as a real GPS position would carry them.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The nearest stops screen's rows: each stop's name and whether it is ticked. */
    private static List<String> rows(NewCurrentPositionActivity screen) {
        // Each row reads as the stop's name, with " +" added when its checkbox is ticked; for
        // example "Dworzec +". The rows come from the adapter, so they show its current state.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < screen.listView.getAdapter().getCount(); i++) {
            View row = screen.listView.getAdapter().getView(i, null, screen.listView);
            rows.add(((TextView) row.findViewById(R.id.cpli_tv_stop_name)).getText()
                    + (((CheckBox) row.findViewById(R.id.cpli_cb_check)).isChecked() ? " +" : ""));
        }
        return rows;
    }

    @Test
    public void tr2RouteEndsOfEachKindAndSwapped() {
        main = run.loaded("Dębowo");
        NewTrackList2 planner = main.getTrackList2();
        // Toggles Park as a TR2 favourite by its stopIndex, so the favourite-stop chooser lists it
        // alone.
        JaltevikApp.getTr2Model().toggleFavoriteStop(JaltevikApp.getTr2Model().findFavoriteStopByName("Park").stopIndex);
        // Makes "Grupa Rynek" with Rynek and Szpital, and "Grupa Leśna"; each stop is stored by
        // permanent id through the TR2 branch of addGroups.
        addGroups("Rynek,Szpital", "Leśna");

        pickKind(planner.rlFrom, R.string.label_track_place_kind_stop);
        StopChooserActivity2 stops = open(StopChooserActivity2.class);
        tapRow(stops.stopListView, "Rynek");
        answer(stops);
        // The TR2 planner is checked through the texts of fromValue and toValue rather than
        // through point objects.
        assertEquals("Rynek", planner.fromValue.getText().toString());

        pickKind(planner.rlTo, R.string.label_track_place_kind_fav_stop);
        stops = open(StopChooserActivity2.class);
        assertEquals(1, stops.stopListView.getAdapter().getCount());
        tapRow(stops.stopListView, "Park");
        answer(stops);
        assertEquals("Park", planner.toValue.getText().toString());

        planner.ivSwap.performClick();
        assertEquals("Park", planner.fromValue.getText().toString());
        assertEquals("Rynek", planner.toValue.getText().toString());

        pickKind(planner.rlTo, R.string.label_track_place_kind_stops_group);
        ChooseGroupActivity groups = open(ChooseGroupActivity.class);
        tapRow(groups.listView, "Grupa Rynek");
        answer(groups);
        assertEquals("Grupa Rynek", planner.toValue.getText().toString());

        // the current position: the stops nearest to the position Android gives, three of five ticked
        Location here = position(51.7703, 19.4802);
        pickKind(planner.rlFrom, R.string.label_track_place_kind_location);
        NewCurrentPositionActivity nearest = open(NewCurrentPositionActivity.class);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        MainScreenRun.idle();
        // The five nearest stops are listed in the screen's order, with the first three ticked.
        assertEquals(Arrays.asList("Dworzec +", "Rynek +", "Park +", "Szpital", "Uniwersytet"), rows(nearest));
        // Taps the checkbox of row 1 (Rynek), unticking it, so that only Dworzec and Park are
        // saved.
        nearest.listView.getAdapter().getView(1, null, nearest.listView).findViewById(R.id.cpli_cb_check).performClick();
        // Saving finishes the screen with the ticked stops as its result.
        shadowOf(nearest).clickMenuItem(R.id.action_dialog_save);
        answer(nearest);
        assertEquals(TrackFavEntry2.Rodzaje.RODZAJTUTAJ, planner.from.kind());
        assertEquals(Arrays.asList("Dworzec", "Park"), names(planner.from.place.stops));
        // The latitude 51.7703 sent as the position comes back in latE6 as 51770300.
        assertEquals(51770300, planner.from.place.latE6);

        // a point on the map: the planner sends the end's point; the map hands the point on to the nearest stops
        pickKind(planner.rlTo, R.string.label_track_place_kind_map);
        Intent map = run.nextStarted(MyMapActivity2.class);
        assertEquals(4, map.getIntExtra("mapmode", 0));
        // pointOnMap builds the nearest stops screen itself, without open(), so answer() uses the
        // request code set here.
        request = 8;
        nearest = pointOnMap(51.7805, 19.4950, null);
        // A point farther off gives a different nearest five, again with the first three ticked,
        // and saving without changes keeps those three.
        assertEquals(Arrays.asList("Zajezdnia +", "Szpital +", "Rynek +", "Park", "Uniwersytet"), rows(nearest));
        shadowOf(nearest).clickMenuItem(R.id.action_dialog_save);
        answer(nearest);
        // A map point gives the kind RODZAJMIEJSCE, while the current position above gave
        // RODZAJTUTAJ.
        assertEquals(TrackFavEntry2.Rodzaje.RODZAJMIEJSCE, planner.to.kind());
        assertEquals(Arrays.asList("Zajezdnia", "Szpital", "Rynek"), names(planner.to.place.stops));

        // an address: found, shown on the map, its point handed on to the nearest stops, named by the address
        pickKind(planner.rlTo, R.string.label_track_place_kind_address);
        Intent address = run.nextStarted(AdresyActivity.class);
        // As in the TR1 test, the address reply is passed with the address screen's mapmode as its
        // result code; here under request code 13.
        main.onActivityResult(13, address.getIntExtra("mapmode", 0), new Intent().putExtra("address", "Lipowa 5, Dębowo")
                .putExtra("mapmode", 5).putExtra("x", 19495000).putExtra("y", 51780500));
        assertEquals(5, run.nextStarted(MyMapActivity2.class).getIntExtra("mapmode", 0));
        request = 13;
        // The address is passed on to the nearest stops screen, and the saved end is shown in
        // toValue by that address.
        nearest = pointOnMap(51.7805, 19.4950, "Lipowa 5, Dębowo");
        shadowOf(nearest).clickMenuItem(R.id.action_dialog_save);
        answer(nearest);
        assertEquals("Lipowa 5, Dębowo", planner.toValue.getText().toString());
        assertEquals(Arrays.asList("Zajezdnia", "Szpital", "Rynek"), names(planner.to.place.stops));
    }

    /** The map's point handed on to the nearest stops screen as the map hands it on. */
    private NewCurrentPositionActivity pointOnMap(double lat, double lon, String address) {
        // A bare Activity takes the map's place as the screen that starts the next one. The intent
        // openNearestStops starts from it is read back from its shadow and used to build the
        // nearest stops screen.
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        Location point = new Location("map");
        point.setLatitude(lat);
        point.setLongitude(lon);
        NearestStopsFinder.openNearestStops((JaltevikApp) map.getApplication(), map, point, null, address);
        Intent intent = shadowOf(map).getNextStartedActivity();
        return Robolectric.buildActivity(NewCurrentPositionActivity.class, intent).setup().get();
    }

    /**
     * Maps the stops to their names, keeping their order, so lists can be compared as strings.
     */
    private static List<String> names(List<Stop> stops) {
        List<String> names = new ArrayList<>();
        for (Stop stop : stops) {
            names.add(stop.getName());
        }
        return names;
    }

    /** The item of the popup menu that a tap on the row opens. */
    private static void choose(View row, int title) {
        // The tap opens a popup menu in its own window, outside the activity's view tree.
        row.performClick();
        MainScreenRun.idle();
        try {
            // Reflection reads WindowManagerGlobal's mViews list of window root views. The last
            // root is the most recently added window, the popup, and its first ListView holds the
            // menu items, tapped by their title.
            Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = windows.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            List<?> roots = (List<?>) views.get(windows);
            ListView popup = findList((View) roots.get(roots.size() - 1));
            tapRow(popup, row.getContext().getString(title));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an AssertionError, so the test fails instead of
            // passing quietly.
            throw new AssertionError(e);
        }
        MainScreenRun.idle();
    }

    /**
     * Depth-first search returning the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The clock time picked in the options' time picker. */
    private static void pickTime(TrackOptionsActivity options, int hour, int minute) {
        // A tap on the clock row opens a TimePickerDialog. The latest dialog is taken as that
        // picker, set, and confirmed with its positive button, as a user's OK would do.
        options.clockTimeLayout.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenRun.idle();
    }

    /** The results screen the search started, once its search has finished: each row's texts. */
    private <T extends Activity> List<String> results(Class<T> type, ListView[] list) {
        // The results screen is built from the intent the search started, and its controller is
        // stored in resultsScreen for later lifecycle calls.
        ActivityController<T> controller = Robolectric.buildActivity(type, run.nextStarted(type)).setup();
        resultsScreen = controller;
        T screen = controller.get();
        list[0] = screen.findViewById(R.id.tr_lv);
        // Waits until the app's tasks are done and the list shows at least one row; a search with
        // no results never meets this condition.
        MainScreenRun.waitFor(() -> MainScreenRun.tasksDone() && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            // Each row becomes one string through texts(). The list itself goes back to the caller
            // through list[0], so the caller can click rows.
            rows.add(texts(list[0].getAdapter().getView(i, null, list[0])));
        }
        return rows;
    }

    /**
     * The results screen of a search started while the app's task thread is busy, left before the
     * search ran and come back to: its list once the tasks are done.
     */
    private <T extends Activity> ListView leftBeforeTheSearchRanAndBack(Class<T> type, View searchButton) {
        // The latch keeps the task below running until it is counted down.
        CountDownLatch busy = new CountDownLatch(1);
        // execute() puts this task on AsyncTask's serial executor, so AsyncTask work queued after
        // it there waits until the latch opens.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    // An interruption becomes an AssertionError rather than letting the blocker
                    // end early without notice.
                    throw new AssertionError(e);
                }
                return null;
            }
        }.execute();
        // The search is started while the task thread is still held.
        searchButton.performClick();
        // The results screen is set up and then paused before the latch opens, so the search can
        // only run while the screen is paused.
        resultsScreen = Robolectric.buildActivity(type, run.nextStarted(type)).setup().pause();
        busy.countDown();
        // The screen is resumed after the release; callers then check that it shows the route
        // once, with no second copy, and no progress indicator.
        resultsScreen.resume();
        ListView list = resultsScreen.get().findViewById(R.id.tr_lv);
        // Waits for the tasks to finish and the list to show rows before handing the list back.
        MainScreenRun.waitFor(() -> MainScreenRun.tasksDone() && list.getAdapter().getCount() > 0);
        return list;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // A visible TextView with text gives its text followed by "|"; a hidden or empty one
            // gives nothing. For example, a row with the visible texts 7:10 and 7:24 reads
            // "7:10|7:24|".
            return view.getVisibility() == View.VISIBLE && !text.isEmpty() ? text + "|" : "";
        }
        // Any other view gives the texts of its children in child order, depth-first; a view that
        // is not a ViewGroup gives "".
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The main screen's time and day, set on its toolbar's slider: what a "now" search takes. */
    private void mainScreenTime(int dayButton, int hour, int minute) {
        // A toolbar tap opens the DateSliderDialog. Its TimePicker is set, the day is chosen by
        // its button id, and OK applies both to the main screen's time.
        main.toolbar.performClick();
        DateSliderDialog slider = (DateSliderDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = slider.findViewById(R.id.drawerTimepicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        slider.findViewById(dayButton).performClick();
        slider.findViewById(R.id.dateSliderOkButton).performClick();
        MainScreenRun.idle();
    }

    private TrackOptionsActivity openOptions(View row) {
        // The options screen is built from the intent the row tap started, so it sees the
        // planner's current options.
        row.performClick();
        return Robolectric.buildActivity(TrackOptionsActivity.class, run.nextStarted(TrackOptionsActivity.class)).setup().get();
    }

    @Test
    public void tr1OptionsGoToTheSearch() {
        main = run.loaded("Łąkowice");
        // Sunday, 9:00 is the time the "now" option falls back to at the end of this test.
        mainScreenTime(R.id.drawerBtnNiedziela, 9, 0);
        NewTrackList planner = main.getTrackList();
        // The end is set directly, skipping the choosers.
        planner.endPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, "Lipowa");

        TrackOptionsActivity options = openOptions(planner.optionsLayout);
        // TR1 options hide whenLayout; the TR2 options show it (see tr2OptionsGoToTheSearch).
        assertEquals(View.GONE, options.whenLayout.getVisibility());
        choose(options.changesLayout, R.string.label_track_direct);
        choose(options.timeLayout, R.string.track_options_tue_thu);
        pickTime(options, 7, 5);
        assertEquals("07:05", options.clockTimeText.getText().toString());
        shadowOf(options).clickMenuItem(R.id.action_dialog_save);
        assertTrue(options.isFinishing());
        // The summary joins the chosen changes and days with "; ".
        assertEquals("bez przesiadek; wtorek–czwartek", planner.optionsValues.getText().toString());
        planner.searchText.performClick();
        Intent search = run.nextStarted(TrackResultTR1Activity.class);
        // "Direct" turns track_z_przesiadkami off, Tuesday–Thursday is sent as the ordinal of WTO,
        // and 7:05 is sent as 7 * 60 + 5 = 425.
        assertFalse(search.getBooleanExtra("track_z_przesiadkami", true));
        assertEquals(ConstJ.DNI.WTO.ordinal(), search.getIntExtra("track_options_day", -1));
        assertEquals(7 * 60 + 5, search.getIntExtra("track_options_second", -1));

        // reopened, the options keep the time: changing the changes alone resends it
        options = openOptions(planner.optionsLayout);
        assertEquals("07:05", options.clockTimeText.getText().toString());
        // Only the changes are altered here, yet the saved time 7:05 still reaches the search as
        // 425.
        choose(options.changesLayout, R.string.label_track_indirect);
        shadowOf(options).clickMenuItem(R.id.action_dialog_save);
        planner.searchText.performClick();
        assertEquals(7 * 60 + 5, run.nextStarted(TrackResultTR1Activity.class).getIntExtra("track_options_second", -1));

        // back to "now": the main screen's Sunday, 9:00
        options = openOptions(planner.optionsLayout);
        choose(options.changesLayout, R.string.label_track_indirect);
        // With "now" chosen, the day and time come from the main screen: the ordinal of NIE and 9
        // * 60 = 540.
        choose(options.timeLayout, R.string.track_options_now_departures);
        shadowOf(options).clickMenuItem(R.id.action_dialog_save);
        planner.searchText.performClick();
        search = run.nextStarted(TrackResultTR1Activity.class);
        assertTrue(search.getBooleanExtra("track_z_przesiadkami", false));
        assertEquals(ConstJ.DNI.NIE.ordinal(), search.getIntExtra("track_options_day", -1));
        assertEquals(9 * 60, search.getIntExtra("track_options_second", -1));
    }

    @Test
    public void tr1SearchFindsRoutesWithNoAndOneChange() {
        main = run.loaded("Łąkowice");
        // Tuesday–Thursday at 7:00; the search takes this time because no option overrides it.
        mainScreenTime(R.id.drawerBtnWtCzw, 7, 0);
        NewTrackList planner = main.getTrackList();
        planner.startPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, "Dworzec");
        planner.endPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, "Zajezdnia");
        planner.searchText.performClick();
        ListView[] list = new ListView[1];
        // A row lists departure, arrival, then for each leg its number, the boarding stop with an
        // arrow, the direction, and the times at both ends; this route has one leg.
        assertEquals(Arrays.asList("7:10|7:24|1|Dworzec →|Zajezdnia|7:10 Dworzec|7:24 Zajezdnia|"),
                results(TrackResultTR1Activity.class, list));
        // Lipowa needs two legs, changing at Rynek (arriving 7:14, leaving 8:06), so the row
        // carries both legs.
        planner.endPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, "Lipowa");
        planner.searchText.performClick();
        assertEquals(Arrays.asList("7:10|8:09|1|Dworzec →|Zajezdnia|7:10 Dworzec|7:14 Rynek|"
                + "2|Cmentarz →|Żwirki|8:06 Rynek|8:09 Lipowa|"), results(TrackResultTR1Activity.class, list));
        // Repeats the Lipowa search with the task thread held; one row must result, and the
        // progress dialog must be closed afterwards.
        ListView again = leftBeforeTheSearchRanAndBack(TrackResultTR1Activity.class, planner.searchText);
        assertEquals(1, again.getAdapter().getCount());
        assertFalse(((TrackResultTR1Activity) again.getContext()).progressDialog.isShowing());
        // a row opens its details
        list[0].performItemClick(null, 0, 0);
        assertEquals(0, shadowOf((Activity) list[0].getContext()).getNextStartedActivity().getIntExtra("track_position", -1));
    }

    /** The details of the search's first route, from its row on the results screen. */
    private <T extends Activity> TrackDetailsActivity details(Class<T> type) {
        ListView[] list = new ListView[1];
        // Runs the results screen until it shows rows, clicks its first route, and takes the
        // details intent from that screen's shadow.
        results(type, list);
        list[0].performItemClick(null, 0, 0);
        Intent intent = shadowOf((Activity) list[0].getContext()).getNextStartedActivity();
        // The results screen is paused and stopped before the details are built, as happens when
        // the user leaves it.
        resultsScreen.pause().stop();
        return Robolectric.buildActivity(TrackDetailsActivity.class, intent).setup().get();
    }

    /** The menu item's title and what it starts: the started screen's class and its int extra. */
    private static String menu(TrackDetailsActivity details, int item, String extra) {
        // Returns the started screen's short class name and the named int extra, for example
        // ".buslist.BusDetailsActivity 0"; an absent extra shows as -1.
        shadowOf(details).clickMenuItem(item);
        Intent started = shadowOf(details).getNextStartedActivity();
        return started.getComponent().getShortClassName() + " " + started.getIntExtra(extra, -1);
    }

    @Test
    public void tr1DetailsOfARoute() {
        main = run.loaded("Łąkowice");
        mainScreenTime(R.id.drawerBtnWtCzw, 7, 0);
        NewTrackList planner = main.getTrackList();
        planner.startPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, "Dworzec");
        planner.endPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, "Szkoła");
        planner.searchText.performClick();
        TrackDetailsActivity details = details(TrackResultTR1Activity.class);
        // Stops passed between a leg's ends appear with 00:00, like Lipowa here, while the
        // boarding, change and final stops show their times.
        assertEquals("Szczegóły połączenia|7:10|8:12|1|Dworzec →|Zajezdnia|7:10 Dworzec|7:14 Rynek|2|Cmentarz →|Żwirki|8:06 Rynek|"
                + "00:00 Lipowa|8:12 Szkoła|", texts(details.findViewById(android.R.id.content)));
        // Each stop item starts StopLinesActivity; tr1StopOf turns its stopNr back into a stop
        // name.
        assertEquals("Dworzec", tr1StopOf(menu(details, R.id.action_stop_start, "stopNr")));
        assertEquals("Rynek", tr1StopOf(menu(details, R.id.action_stop_change_1, "stopNr")));
        assertEquals("Szkoła", tr1StopOf(menu(details, R.id.action_stop_finish, "stopNr")));
        // The two line items open BusDetailsActivity with busIdx 0 and 2.
        assertEquals(".buslist.BusDetailsActivity 0", menu(details, R.id.action_line_1, "busIdx"));
        assertEquals(".buslist.BusDetailsActivity 2", menu(details, R.id.action_line_2, "busIdx"));
        shadowOf(details).clickMenuItem(R.id.action_show_on_map);
        // The map is titled after the route and its lines, "Trasa 1 (1 + 2)".
        assertEquals("Trasa 1 (1 + 2)", run.nextStarted(MyMapActivity.class).getStringExtra("title"));

        // the route saved as a favourite, and loaded from the favourites tab
        shadowOf(details).clickMenuItem(R.id.action_favorite);
        // Swapping first means the planner's ends differ from the saved route, so the restored
        // ends below prove the favourite was loaded.
        planner.swapButton.performClick();
        openFavouriteRoute("Dworzec → Szkoła");
        assertEquals("Dworzec", planner.startPoint.getName());
        assertEquals("Szkoła", planner.endPoint.getName());
        // Loading a favourite route leaves the pager on item 3.
        assertEquals(3, main.pager.getCurrentItem());
        // Tapping favourite a second time removes the route, leaving no favourite routes.
        shadowOf(details).clickMenuItem(R.id.action_favorite);
        assertEquals(0, JaltevikApp.getCityModel().getFavoriteTrackCount());

        // a direct route lists every stop passed too
        planner.endPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, "Zajezdnia");
        planner.searchText.performClick();
        // A direct route lists every stop it passes, and each one between the ends shows 00:00.
        assertEquals("Szczegóły połączenia|7:10|7:24|1|Dworzec →|Zajezdnia|7:10 Dworzec|00:00 Rynek|00:00 Śródmieście|00:00 Łąkowa|"
                + "7:24 Zajezdnia|", texts(details(TrackResultTR1Activity.class).findViewById(android.R.id.content)));
    }

    private static Stop tr2Stop(String name) {
        // TR2 stops are looked up by name through the favourite-stop search of the TR2 model.
        return JaltevikApp.getTr2Model().findFavoriteStopByName(name);
    }

    @Test
    public void tr2OptionsGoToTheSearch() {
        main = run.loaded("Dębowo");
        // Saturday, 9:00 is the time the "now" option falls back to at the end of this test.
        mainScreenTime(R.id.drawerBtnSobota, 9, 0);
        NewTrackList2 planner = main.getTrackList2();

        TrackOptionsActivity options = openOptions(planner.rlOptions);
        assertEquals(View.VISIBLE, options.whenLayout.getVisibility());
        choose(options.changesLayout, R.string.label_track_allow_change);
        choose(options.whenLayout, R.string.label_track_finish_at);
        choose(options.timeLayout, R.string.track_options_fri);
        pickTime(options, 16, 30);
        shadowOf(options).clickMenuItem(R.id.action_dialog_save);
        // The summary joins the changes, the arrive-by choice and the day with "; ".
        assertEquals("najwyżej 1 przesiadka; przyjazd o; piątek", planner.optionsValue.getText().toString());
        planner.tvSearch.performClick();
        Intent search = run.nextStarted(TrackResultTR2Activity.class);
        // Allowing one change sets track2_change_1_allow but not track2_changes_2_allow. "Finish
        // at" sends track2_direction_forward as false, and 16:30 goes as 16 * 60 + 30 = 990.
        assertTrue(search.getBooleanExtra("track2_change_1_allow", false));
        assertFalse(search.getBooleanExtra("track2_changes_2_allow", true));
        assertFalse(search.getBooleanExtra("track2_direction_forward", true));
        assertEquals(ConstJ.DNI.PIA.ordinal(), search.getIntExtra("track_options_day", -1));
        assertEquals(16 * 60 + 30, search.getIntExtra("track_options_minute", -1));

        // reopened, the options show the time and their picker opens at it
        options = openOptions(planner.rlOptions);
        assertEquals("16:30", options.clockTimeText.getText().toString());
        options.clockTimeLayout.performClick();
        ShadowTimePickerDialog picker = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        // The reopened picker starts at the saved time: 16 * 60 + 30 = 990.
        assertEquals(16 * 60 + 30, picker.getHourOfDay() * 60 + picker.getMinute());

        // back to "now": the main screen's Saturday, 9:00
        options = openOptions(planner.rlOptions);
        choose(options.changesLayout, R.string.label_track_direct);
        choose(options.timeLayout, R.string.track_options_now_departures);
        shadowOf(options).clickMenuItem(R.id.action_dialog_save);
        planner.tvSearch.performClick();
        search = run.nextStarted(TrackResultTR2Activity.class);
        assertFalse(search.getBooleanExtra("track2_change_1_allow", true));
        // With "now" chosen, the main screen's Saturday gives the ordinal of SOB, and 9:00 gives
        // 540.
        assertEquals(ConstJ.DNI.SOB.ordinal(), search.getIntExtra("track_options_day", -1));
        assertEquals(9 * 60, search.getIntExtra("track_options_minute", -1));
    }

    @Test
    public void tr2SearchFindsRoutesWithNoOneAndTwoChanges() {
        main = run.loaded("Dębowo");
        mainScreenTime(R.id.drawerBtnWtCzw, 7, 0);
        NewTrackList2 planner = main.getTrackList2();
        planner.setSkad(tr2Stop("Dworzec"));
        ListView[] list = new ListView[1];
        // Three finishes from Dworzec, needing one, two and three legs; each pair holds the finish
        // and the expected first row.
        String[][] searches = {
            {"Szpital", "7:00|7:08|1|Dworzec →|Zajezdnia|Dworzec 7:00|Szpital 7:08|"},
            {"Park", "7:00|7:15|1|Dworzec →|Zajezdnia|Dworzec 7:00|Rynek 7:04|2|Rynek →|Uniwersytet|Rynek 7:10|Park 7:15|"},
            {"Łąkowa", "7:00|7:28|1|Dworzec →|Zajezdnia|Dworzec 7:00|Rynek 7:04|2|Rynek →|Uniwersytet|Rynek 7:10"
                + "|Uniwersytet 7:19|3|Uniwersytet →|Ćwiartki|Uniwersytet 7:25|Łąkowa 7:28|"}};
        for (String[] search : searches) {
            planner.setDokad(tr2Stop(search[0]));
            planner.tvSearch.performClick();
            assertEquals(search[1], results(TrackResultTR2Activity.class, list).get(0));
            // back to the planner
            resultsScreen.pause().stop().destroy();
        }
        // Reruns the last search (Łąkowa, still set) with the task thread held; its first row must
        // match the same three-leg route, and the progress bar must be gone.
        ListView again = leftBeforeTheSearchRanAndBack(TrackResultTR2Activity.class, planner.tvSearch);
        assertEquals(searches[2][1], texts(again.getAdapter().getView(0, null, again)));
        assertEquals(View.GONE, ((TrackResultTR2Activity) again.getContext()).progressBar.getVisibility());
    }

    @Test
    public void tr2DetailsOfARoute() {
        main = run.loaded("Dębowo");
        mainScreenTime(R.id.drawerBtnWtCzw, 7, 0);
        NewTrackList2 planner = main.getTrackList2();
        planner.setSkad(tr2Stop("Dworzec"));
        planner.setDokad(tr2Stop("Łąkowa"));
        planner.tvSearch.performClick();
        TrackDetailsActivity details = details(TrackResultTR2Activity.class);
        // TR2 details show times before names. Boarding and leaving stops carry a trailing space,
        // while Park, passed without a stop, has none.
        assertEquals("Szczegóły połączenia|7:00|7:28|1|Dworzec →|Zajezdnia|7:00 Dworzec |7:04 Rynek |2|Rynek →|Uniwersytet|"
                + "7:10 Rynek |7:15 Park|7:19 Uniwersytet |3|Uniwersytet →|Ćwiartki|7:25 Uniwersytet |7:28 Łąkowa |",
                texts(details.findViewById(android.R.id.content)));
        List<String> opened = new ArrayList<>();
        for (int item : new int[] {R.id.action_stop_start, R.id.action_stop_change_1, R.id.action_stop_change_2, R.id.action_stop_finish}) {
            String started = menu(details, item, "stopNr");
            assertTrue(started, started.startsWith(".activities.StopLinesActivity "));
            // The stopNr extra is an index into the TR2 model's displayed stops.
            opened.add(JaltevikApp.getTr2Model().getDisplayedStops().get(Integer.parseInt(started.split(" ")[1])).getName());
        }
        assertEquals(Arrays.asList("Dworzec", "Rynek", "Uniwersytet", "Łąkowa"), opened);
        opened.clear();
        for (int item : new int[] {R.id.action_line_1, R.id.action_line_2, R.id.action_line_3}) {
            String started = menu(details, item, "busIdx");
            assertTrue(started, started.startsWith(".buslist.BusDetailsActivity "));
            // The busIdx extra is an index into the TR2 model's displayed lines, whose titles are
            // read back.
            opened.add(JaltevikApp.getTr2Model().getDisplayedLines().get(Integer.parseInt(started.split(" ")[1])).getTitle());
        }
        assertEquals(Arrays.asList("1 → Zajezdnia", "2 → Uniwersytet", "3 → Ćwiartki"), opened);
        // Copy and share both give one line per leg, in the form "Linia N: from time - to time".
        String route = "Linia 1: Dworzec 7:00 - Rynek 7:04\nLinia 2: Rynek 7:10 - Uniwersytet 7:19\nLinia 3: Uniwersytet 7:25 - Łąkowa 7:28";
        shadowOf(details).clickMenuItem(R.id.action_copy);
        assertEquals(route, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        shadowOf(details).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser, and the shared intent with the text travels in its
        // EXTRA_INTENT.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(route, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(details).clickMenuItem(R.id.action_show_on_map);
        assertEquals(MyMapActivity2.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // The map receives the same route object the model holds first in pending, not a copy of
        // it.
        assertSame(JaltevikApp.getTr2Model().pending.get(0), MyMapActivity2.currentRoute);

        // the route saved as a favourite, and loaded from the favourites tab
        shadowOf(details).clickMenuItem(R.id.action_favorite);
        // As in TR1, swapping before loading the favourite shows that loading restores the saved
        // ends.
        planner.ivSwap.performClick();
        openFavouriteRoute("Dworzec → Łąkowa");
        assertEquals("Dworzec", planner.fromValue.getText().toString());
        assertEquals("Łąkowa", planner.toValue.getText().toString());
        shadowOf(details).clickMenuItem(R.id.action_favorite);
        assertEquals(0, JaltevikApp.getCityModel().getFavoriteTrackCount());
    }

    @Test
    public void tr2LeavingTheGroupChooserKeepsTheEnd() {
        main = run.loaded("Dębowo");
        NewTrackList2 planner = main.getTrackList2();
        addGroups("Rynek,Szpital", "Leśna");
        String start = planner.fromValue.getText().toString();
        // As in the TR1 test, backing out of the group chooser must leave the start as it was.
        pickKind(planner.rlFrom, R.string.label_track_place_kind_stops_group);
        ChooseGroupActivity groups = open(ChooseGroupActivity.class);
        groups.onBackPressed();
        answer(groups);
        assertEquals(start, planner.fromValue.getText().toString());
    }

    // error paths

    @Test
    public void searchRefusesEndsThatAreTheSameOrHaveNoStop() {
        main = run.loaded("Łąkowice");
        NewTrackList planner = main.getTrackList();
        // The TR1 branch of addGroups stores elements by name, so "Grupa Rynek" also holds a name
        // that is not looked up as a stop.
        addGroups("Rynek,Nieznany");
        // "Pusta" is stored with no elements, giving a group that has no stops.
        TransportDatabase.getInstance(main).insertGroup("Pusta", MainActivity.getCityId());
        JaltevikApp.getCityModel().loadGroups();
        planner.startPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, "Rynek");
        planner.endPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, "Rynek");
        // The same stop at both ends is refused with toast_choose_two_different_stops.
        planner.searchText.performClick();
        assertEquals(main.getString(R.string.toast_choose_two_different_stops), ShadowToast.getTextOfLatestToast());
        // a group sharing a stop with the other end
        planner.endPoint.setPlace(TrackFavEntry.RodzajMiejsca.GRUPA, 2, "Grupa Rynek");
        planner.searchText.performClick();
        // A group containing Rynek, with Rynek at the other end, is refused with
        // toast_start_finish_the_same.
        assertEquals(main.getString(R.string.toast_start_finish_the_same), ShadowToast.getTextOfLatestToast());
        planner.startPoint.setPlace(TrackFavEntry.RodzajMiejsca.GRUPA, 2, "Pusta");
        planner.searchText.performClick();
        assertEquals(main.getString(R.string.toast_start_group_empty), ShadowToast.getTextOfLatestToast());
        // Drains every intent the main screen started and checks that none opened the TR1 results,
        // so none of the refusals began a search.
        for (Intent started = shadowOf(main).getNextStartedActivity(); started != null; started = shadowOf(main).getNextStartedActivity()) {
            assertFalse(TrackResultTR1Activity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void nearestStopsScreenWithoutAFixOrATick() {
        main = run.loaded("Dębowo");
        // the location permission refused: the screen closes
        main.getTrackList2().handleActivityResult(106, 14, null);
        NewCurrentPositionActivity nearest = open(NewCurrentPositionActivity.class);
        // Denying the location permission for request code 1001 finishes the screen.
        nearest.onRequestPermissionsResult(1001, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(nearest.isFinishing());

        // Android's location off: asked to switch it on, which opens the location settings
        Location here = position(51.7703, 19.4802);
        // Permissions are granted, but location is then switched off, so the new screen shows
        // gpsDialog; its positive button opens the location settings.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        nearest = Robolectric.buildActivity(NewCurrentPositionActivity.class).setup().get();
        nearest.gpsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.nextStarted(intent -> android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(intent.getAction()));

        // nothing ticked: not saved; some ticked and back: asked whether to discard them
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ActivityController<NewCurrentPositionActivity> screen = Robolectric.buildActivity(NewCurrentPositionActivity.class).setup();
        nearest = screen.get();
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        MainScreenRun.idle();
        // Tapping the first three checkboxes unticks the three rows that start ticked, leaving
        // nothing ticked.
        for (int i = 0; i < 3; i++) {
            nearest.listView.getAdapter().getView(i, null, nearest.listView).findViewById(R.id.cpli_cb_check).performClick();
        }
        // left and come back to: the list keeps its ticks, even when a new position comes
        screen.pause().resume();
        assertFalse(nearest.currentPositionDialog.isShowing());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position(51.7704, 19.4803));
        MainScreenRun.idle();
        shadowOf(nearest).clickMenuItem(R.id.action_dialog_save);
        // Saving with nothing ticked shows toast_current_position_pick_one_stop and keeps the
        // screen open.
        assertEquals(main.getString(R.string.toast_current_position_pick_one_stop), ShadowToast.getTextOfLatestToast());
        assertFalse(nearest.isFinishing());
        nearest.listView.getAdapter().getView(0, null, nearest.listView).findViewById(R.id.cpli_cb_check).performClick();
        // With one stop ticked, back asks before discarding the choice; the positive answer
        // finishes the screen.
        nearest.onBackPressed();
        assertFalse(nearest.isFinishing());
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(nearest.isFinishing());
    }

    @Test
    public void optionsLeftWithoutSavingAreDiscardedWhenConfirmed() {
        main = run.loaded("Łąkowice");
        NewTrackList planner = main.getTrackList();
        String summary = planner.optionsValues.getText().toString();
        TrackOptionsActivity options = openOptions(planner.optionsLayout);
        // Saturday is chosen but not saved. Back asks for confirmation first, and confirming
        // leaves the planner's summary and dayCurrent as they were.
        choose(options.timeLayout, R.string.track_options_sat);
        options.onBackPressed();
        assertFalse(options.isFinishing());
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(options.isFinishing());
        assertEquals(summary, planner.optionsValues.getText().toString());
        assertTrue(planner.dayCurrent);
    }

    private static String tr1StopOf(String started) {
        // The started screen must be StopLinesActivity; its stopNr is an index into the TR1
        // model's filteredStops.
        assertTrue(started, started.startsWith(".activities.StopLinesActivity "));
        return JaltevikApp.getTransitDataModel().filteredStops.get(Integer.parseInt(started.split(" ")[1])).name;
    }

    /** Taps the favourite route's row on the favourites tab. */
    private void openFavouriteRoute(String ends) {
        // The favourites adapter is driven by hand: for each position a holder is created against
        // the favlista view with view type 0, bound, and its texts are compared.
        FavoritesAdapter adapter = main.getFavList().adapter;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FavoritesAdapter.Holder row = adapter.onCreateViewHolder(main.getFavList().findViewById(R.id.favlista), 0);
            adapter.onBindViewHolder(row, i);
            // A row matches when its texts begin with the ends followed by "|"; for example
            // "Dworzec → Szkoła|…".
            if (texts(row.itemView).startsWith(ends + "|")) {
                row.itemView.performClick();
                MainScreenRun.idle();
                return;
            }
        }
        // When nothing matched, every row's texts go into the error message to show what the tab
        // did list.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FavoritesAdapter.Holder row = adapter.onCreateViewHolder(main.getFavList().findViewById(R.id.favlista), 0);
            adapter.onBindViewHolder(row, i);
            rows.add(texts(row.itemView));
        }
        throw new AssertionError(ends + " not on the favourites tab " + rows);
    }
}
