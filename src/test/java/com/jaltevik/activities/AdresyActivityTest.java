/*
 * Drives the address search screen end to end from a loaded main screen. The main screen's result
 * hook is fed a request that makes it open the screen, and the screen's search runs against the
 * geocoder URL. The screen's result intent goes back to the main screen, which opens the map, and
 * the map's OK result goes back again to set the route start. The run and main fields are rebuilt
 * before each test and the run is stopped after it, so every test starts with a freshly loaded
 * city. One test also checks the per-city search history kept in the adresy table, and the other
 * checks the error toasts and a street-only hit.
 */
package com.jaltevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.jaltevik.MainScreenRun;
import com.jaltevik.TrackEndpoint2;
import com.jaltevik.TransportDatabase;
import com.jaltevik.trcommon.UtilsCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** An address found through the geocoder (the data server stand-in) and shown on the map, run from the start. */
@RunWith(RobolectricTestRunner.class)
public class AdresyActivityTest {
    /**
     * The run owns the app's test lifecycle. Main is the activity it loaded, and the helpers feed
     * activity results into it.
     */
    private MainScreenRun run;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
        main = run.loaded("Łąkowice");
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /** The address screen the route planner opens for its start (9) or end (10). */
    private AdresyActivity open(int end) {
        // Request 106 with result code 9 or 10 makes the main screen start the address screen for
        // result, using that same number as its request code, as the next lines check.
        main.onActivityResult(106, end, null);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(end, asked.requestCode);
        // setup() runs create, start and resume, so the screen's fields and views can be used at
        // once.
        return Robolectric.buildActivity(AdresyActivity.class, asked.intent).setup().get();
    }

    private void search(AdresyActivity screen, String address) {
        screen.addressField.setText(address);
        screen.searchButton.performClick();
        // Returns only once the screen has cleared its progress dialog field, so the chooser
        // dialog, toast or finish is in place before anything is asserted.
        MainScreenRun.waitFor(() -> screen.progressDialog == null);
    }

    /** The map the planner opens on the address the screen answered. */
    private MyMapActivity mapOf(AdresyActivity screen) {
        // The screen's own result code and intent are handed to the main screen as the answer to
        // request 9, which makes it start the map for result under that same code.
        main.onActivityResult(9, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9, asked.requestCode);
        return MyMapActivityTest.map(MyMapActivity.class, asked.intent);
    }

    @Test
    public void addressChosenAmongSeveralIsShownWithItsStopsAndKeptInTheCitysHistory() {
        AdresyActivity screen = open(9);
        assertEquals("Łąkowice", screen.cityField.getText().toString());
        // A city with no searches yet has an empty history list.
        assertEquals(0, screen.historyList.getCount());
        search(screen, "lipowa");
        // "lipowa" matches two places, so the screen shows a choice dialog instead of finishing,
        // and position 1 is the second match.
        ListView found = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, found.getCount());
        assertEquals("Lipowa 15, 95-001 Łąkowice, Polska", found.getItemAtPosition(1));
        found.performItemClick(null, 1, 1);
        MainScreenRun.idle();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // Coordinates come back as integers scaled by a million: x 19451000 is longitude 19.451
        // and y 51754100 is latitude 51.7541, matching the pin checked below, with map mode 5.
        assertEquals(Arrays.asList(19451000, 51754100, 5), Arrays.asList(result.getIntExtra("x", 0),
                result.getIntExtra("y", 0), result.getIntExtra("mapmode", 0)));

        // the map: the address's pin in the middle; OK offers the stops around it
        MyMapActivity map = mapOf(screen);
        GoogleMap google = map.map.getGoogleMap();
        // The map title words the address differently from the chooser row (Poland, not Polska),
        // so each text is checked on its own.
        assertEquals("Adres: Lipowa 15, 95-001 Łąkowice, Poland", map.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("51.7541 19.4510"), MyMapActivityTest.markers(google));
        assertEquals("51.7541 19.4510", MyMapActivityTest.place(google.getCameraPosition().target));
        map.okButton.performClick();
        ((androidx.appcompat.app.AlertDialog) run.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenRun.idle();
        // The map's answer, given to request 9, sets the planner's start point.
        main.onActivityResult(9, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        TrackEndpoint2 start = main.getTrackList().startPoint;
        assertEquals("Lipowa 15, 95-001 Łąkowice, Poland", start.getName());
        // The start point carries the indices of stops near the address, and only the first three
        // are checked.
        assertEquals(Arrays.asList(2, 5, 0), Arrays.asList(start.getStopIndices()[0], start.getStopIndices()[1], start.getStopIndices()[2]));

        // the history, the city's own: shown for the end's search too, and cleared
        try (Cursor rows = TransportDatabase.getInstance(main).getReadableDatabase()
                .rawQuery("SELECT id_miasto, adres, miasto FROM adresy", null)) {
            // The search is stored once, with the text as typed, the city name and the city id 2.
            assertTrue(rows.moveToFirst());
            assertEquals("2 lipowa Łąkowice", rows.getInt(0) + " " + rows.getString(1) + " " + rows.getString(2));
        }
        // Opening the screen for the end (request 10) in the same city shows the same history row.
        screen = open(10);
        ListView history = screen.historyList;
        assertEquals(1, history.getCount());
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("lipowa", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Łąkowice", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // The first item of the context menu empties the whole history of the city.
        history.showContextMenu();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Wyczyść listę", menu.getItemAtPosition(0).toString());
        menu.performItemClick(null, 0, 0);
        MainScreenRun.idle();
        assertEquals(0, history.getCount());
    }

    @Test
    public void unknownAddressAndAFailingGeocoderAreReportedAndAStreetAloneWarnsOnTheMap() {
        AdresyActivity screen = open(9);
        search(screen, "Nieznana 5");
        // An address the geocoder cannot match only toasts, and the screen stays open for another
        // try.
        assertEquals("Nie znaleziono adresu", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // the geocoder failing
        String geocoder = UtilsCommon.geocodeUrl;
        // A geocoder URL pointing at a path that does not exist makes the request fail, which the
        // screen reports as no connection. The URL is a static field, so it is put back straight
        // after the failed search.
        UtilsCommon.geocodeUrl = geocoder.replace("geocode/json", "nothing");
        search(screen, "Lipowa 1");
        assertEquals("Brak połączenia z serwerem map", ShadowToast.getTextOfLatestToast());
        UtilsCommon.geocodeUrl = geocoder;

        // A bare street name is taken at once without a chooser, and the map it leads to warns
        // that the position is approximate.
        search(screen, "Szkolna");
        assertTrue(screen.isFinishing());
        mapOf(screen);
        assertEquals("Położenie adresu jest przybliżone", ShadowToast.getTextOfLatestToast());
    }
}
