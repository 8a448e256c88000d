/*
 * Drives the TR1 map screen, MyMapActivity, along each path that opens it: a stop, a line, a route
 * with a change and a picked point whose nearby stops are chosen in a dialog and sent back to the
 * route planner. Each test gets a fresh MainScreenRun, loads a sample city and follows the started
 * intent. The static helpers here are shared with MyMapActivity2Test: map builds a screen and runs
 * its delayed work, and place, markers and line turn map objects into four-decimal "lat lng"
 * strings that are compared with the stop constants.
 */
package com.jaltevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jaltevik.DualTrack;
import com.jaltevik.JaltevikApp;
import com.jaltevik.MainScreenRun;
import com.jaltevik.R;
import com.jaltevik.TrackEndpoint2;
import com.jaltevik.TrackSearchRequest;
import com.jaltevik.TransitDataModel;
import com.jaltevik.trcommon.TrackFavEntry;
import com.jaltevik.buslist.BusDetailsActivity;
import com.jaltevik.trcommonj.ConstJ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The TR1 map in each mode the app opens it in, run from the start against the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyMapActivityTest {
    /**
     * Replaced in setUp before every test, and stopped in tearDown even after a failure.
     */
    private MainScreenRun run;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /** The map screen of the intent, its map ready and the camera's delayed redraws done. */
    static <T extends Activity> T map(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, post-create, resume and visible.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // Only work posted within one second of main-looper time runs; a redraw delayed any longer
        // would not happen before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    static String place(LatLng p) {
        // LatLng(51.7592, 19.456) gives "51.7592 19.4560", latitude first; String.format uses the
        // default locale here, so the expected strings assume a '.' decimal separator.
        return String.format("%.4f %.4f", p.latitude, p.longitude);
    }

    /** The places of the markers on the map (pins and stop names). */
    static List<String> markers(GoogleMap map) {
        List<String> places = new ArrayList<>();
        // Kept in the order getMarkers returns them; the tests' equality and subList checks depend
        // on that order.
        for (Marker marker : map.getMarkers()) {
            places.add(place(marker.getPosition()));
        }
        return places;
    }

    static List<String> line(Polyline line) {
        List<String> places = new ArrayList<>();
        // Reads the points from the polyline's options field, so the list is the one the map was
        // given to draw.
        for (LatLng p : line.options.getPoints()) {
            places.add(place(p));
        }
        return places;
    }

    // Places of the sample city's stops (przystankiwsp.txt).
    static final String DWORZEC = "51.7592 19.4560", RYNEK = "51.7610 19.4598", SRODMIESCIE = "51.7628 19.4641",
            LAKOWA = "51.7655 19.4702", ZAJEZDNIA = "51.7681 19.4755", LIPOWA = "51.7531 19.4489",
            ZWIRKI = "51.7478 19.4381", SZKOLA = "51.7507 19.4432";

    @Test
    public void stopOfTheStopListIsShownWithItsPinAndTheMapTypeChanges() {
        MainActivity main = run.loaded("Łąkowice");
        // Row 2 of the stop list is Dworzec.
        main.getStopList().listView.performItemClick(null, 2, 2);
        StopLinesActivity lines = Robolectric.buildActivity(StopLinesActivity.class,
                run.nextStarted(StopLinesActivity.class)).setup().get();
        shadowOf(lines).clickMenuItem(R.id.action_show_on_map);
        Intent shown = run.nextStarted(MyMapActivity.class);
        MyMapActivity screen = map(MyMapActivity.class, shown);
        GoogleMap map = screen.map.getGoogleMap();
        assertEquals("Przystanek: Dworzec", screen.toolbar.getTitle().toString());
        // A single stop gives a single pin and no name marker.
        assertEquals(Arrays.asList(DWORZEC), markers(map));
        assertEquals(DWORZEC, place(map.getCameraPosition().target));

        shadowOf(screen).clickMenuItem(R.id.action_map_satellite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        shadowOf(screen).clickMenuItem(R.id.action_map_standard);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // with the location permission held, the screen may be left before its map is ready
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This build goes up to pause without idling the looper, so the map's delayed work has not
        // run and the flag is read on a screen whose map is not ready.
        assertTrue(Robolectric.buildActivity(MyMapActivity.class, shown).create().start().resume().pause().get().hasLocationPermission);
    }

    @Test
    public void lineIsDrawnAlongItsStopsFromTheGreenPinToTheRed() {
        MainActivity main = run.loaded("Łąkowice");
        main.getBusList().listView.performItemClick(null, 0, 0);
        BusDetailsActivity details = Robolectric.buildActivity(BusDetailsActivity.class,
                run.nextStarted(BusDetailsActivity.class)).setup().get();
        shadowOf(details).clickMenuItem(R.id.action_show_on_map);
        MyMapActivity screen = map(MyMapActivity.class, run.nextStarted(MyMapActivity.class));
        GoogleMap map = screen.map.getGoogleMap();
        assertEquals(1, map.getPolylines().size());
        assertEquals(Arrays.asList(DWORZEC, RYNEK, SRODMIESCIE, LAKOWA, ZAJEZDNIA), line(map.getPolylines().get(0)));
        // the stops' marks, then the first and last stop's pins, then the names
        assertEquals(Arrays.asList(DWORZEC, ZAJEZDNIA), markers(map).subList(5, 7));
        assertEquals(12, map.getMarkers().size());
        // the camera fits the line
        assertEquals("51.7637 19.4658", place(map.getCameraPosition().target));
        // A zoom above 12 shows that the camera moved in to the line.
        assertTrue(map.getCameraPosition().zoom > 12);
    }

    @Test
    public void tripWithAChangeDrawsBothRides() throws Exception {
        run.loaded("Łąkowice");
        // the TR1 route search, and its trip's "show on map" (the route planner's details screen)
        TransitDataModel model = JaltevikApp.getTransitDataModel();
        // The time 6 * 60 = 360 is 6:00 in minutes, on the day ConstJ.DNI.WTO.
        model.executeTask(new TrackSearchRequest(new int[]{7}, new int[]{0}, new int[]{0}, new int[]{0}, true, model,
                6 * 60, ConstJ.DNI.WTO, 2, 2, 120));
        // Waits until the search has put a trip into the history and every background task is
        // done.
        MainScreenRun.waitFor(() -> !model.history.isEmpty() && MainScreenRun.tasksDone());
        ((DualTrack) model.history.get(0)).showRoute(1, "(2 + 1)");
        MyMapActivity screen = map(MyMapActivity.class, run.nextStarted(MyMapActivity.class));
        GoogleMap map = screen.map.getGoogleMap();
        assertEquals("Trasa 1 (2 + 1)", screen.toolbar.getTitle().toString());
        assertEquals(2, map.getPolylines().size());
        // The first ride ends at Rynek, where the second, back to Dworzec, begins.
        assertEquals(Arrays.asList(ZWIRKI, SZKOLA, LIPOWA, RYNEK), line(map.getPolylines().get(0)));
        assertEquals(Arrays.asList(RYNEK, DWORZEC), line(map.getPolylines().get(1)));
    }

    @Test
    public void pickedPointOffersTheNearestStopsAndHandsThemToThePlanner() throws Exception {
        // a city with part of its stops placed warns before the map opens
        run.serve("miasta5.tsv", run.cityList().replace("Łąkowice\t2101151200\t3", "Łąkowice\t2101151200\t2"));
        MainActivity main = run.loaded("Łąkowice");
        main.onActivityResult(106, 7, null);
        Dialog warning = run.dialog();
        // The warning appears here even with all 10 stops placed.
        assertEquals("Tylko 10 z 10 przystanków ma znane położenie; na mapie są tylko one.",
                ((TextView) warning.findViewById(R.id.coveragewarn_txt)).getText().toString());
        // Ticks the warning's check box; the request at the end of the test shows it is
        // remembered.
        warning.findViewById(R.id.coveragewarn_checkedtxt).performClick();
        run.press(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, asked.requestCode);

        // no point yet: the map opens on the city's centre
        MyMapActivity screen = map(MyMapActivity.class, asked.intent);
        GoogleMap map = screen.map.getGoogleMap();
        assertEquals("Wskaż miejsce", screen.toolbar.getTitle().toString());
        // With no point picked, the camera opens on this centre, next to Dworzec.
        assertEquals("51.7590 19.4560", place(map.getCameraPosition().target));
        // the stops in sight, pinned and named
        assertEquals(Arrays.asList(DWORZEC, DWORZEC), markers(map));

        // nothing ticked: the map stays
        screen.okButton.performClick();
        AlertDialog offer = (AlertDialog) run.dialog();
        // Each tap toggles a row; the three rows tapped start ticked (row 2 shows ticked again
        // below), so three taps leave none ticked.
        for (int i = 0; i < 3; i++) {
            offer.getListView().performItemClick(null, i, i);
        }
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the toast and the dialog's posted work run before checking them.
        MainScreenRun.idle();
        assertEquals("Nie wybrano przystanków", ShadowToast.getTextOfLatestToast());
        // With no stop chosen the screen keeps its point and stays open.
        assertFalse(screen.isFinishing());

        screen.okButton.performClick();
        // A second OK opens the dialog again with its starting ticks, not the ones cleared above.
        offer = (AlertDialog) run.dialog();
        ListView stops = offer.getListView();
        // Five nearby stops are listed, each with its distance before its name.
        assertEquals(5, stops.getCount());
        assertEquals("0 km Dworzec", stops.getItemAtPosition(0).toString());
        assertEquals("0.3 km Rynek", stops.getItemAtPosition(1).toString());
        assertTrue(stops.isItemChecked(2));
        assertFalse(stops.isItemChecked(3));
        // Confirming with the starting ticks finishes the screen with RESULT_OK.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenRun.idle();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // x and y are the centre times a million as ints: 19.4560 → 19456000 and 51.7590 →
        // 51759000. p0 to p2 are stop indices, not row positions (9 is past the five rows); the
        // default of -1 would show a missing one.
        assertEquals(Arrays.asList(19456000, 51759000, 0, 3, 9), Arrays.asList(result.getIntExtra("x", 0),
                result.getIntExtra("y", 0), result.getIntExtra("p0", -1), result.getIntExtra("p1", -1), result.getIntExtra("p2", -1)));

        // Passes the map's result to the main screen with the request code it used, 7.
        main.onActivityResult(7, Activity.RESULT_OK, result);
        TrackEndpoint2 start = main.getTrackList().startPoint;
        // The picked point becomes a GRUPAADHOC start that keeps the point and the three chosen
        // stop indices.
        assertEquals(TrackFavEntry.RodzajMiejsca.GRUPAADHOC, start.getPlaceType());
        assertEquals(51759000, start.getY());
        assertEquals(Arrays.asList(0, 3, 9), Arrays.stream(start.getStopIndices()).boxed().collect(java.util.stream.Collectors.toList()));

        // "don't show again": the end's map opens straight away
        main.onActivityResult(106, 8, null);
        // With the box ticked, request 106 with result 8 skips the warning and starts the map for
        // a result with request code 8.
        assertEquals(8, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
