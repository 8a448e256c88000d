/*
 * Drives the nearest-stops screen from the stop list's map button through to its map, for a TR1
 * and a TR2 city. Each test loads a city on a fresh main screen, starts the screen from the intent
 * the main screen launched, and controls permissions and location through Robolectric's shadows.
 * Positions are pushed with simulateLocation and the looper is idled so the screen can sort its
 * list. The row, stop and map intents it starts are then checked against the same shared transit
 * model the main screen loaded. A refused permission, location turned off and a city with no
 * placed stops each get their own branch.
 */
package com.jaltevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.jaltevik.JaltevikApp;
import com.jaltevik.MainScreenRun;
import com.jaltevik.R;
import com.jaltevik.stoplist.StopListGpsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The nearest stops by position, run from the main screen's stop list against the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StopListGpsActivityTest {
    private MainScreenRun run;

    @Before
    public void setUp() throws Exception {
        // A new run per test keeps the main screen, served data and started intents from leaking
        // between tests; tearDown stops it.
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void positionGivenAfterThePermissionSortsTheStopsWhichOpenTheirLinesAndTheMap() {
        MainActivity main = run.loaded("Łąkowice");
        // The button only queues the screen's intent; nextStarted takes it from the run so the
        // activity can be built with the same extras.
        main.getStopList().mapButton.performClick();
        StopListGpsActivity screen = Robolectric.buildActivity(StopListGpsActivity.class,
                run.nextStarted(StopListGpsActivity.class)).setup().get();
        assertEquals("Najbliższe przystanki", screen.getSupportActionBar().getTitle().toString());
        // Built without the permission, the screen asks for it at setup, and the code it asked
        // with must be the one fed back below.
        assertEquals(1001, shadowOf(screen).getLastRequestedPermission().requestCode);

        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Location and the provider are switched on before the grant so that, once the result
        // arrives, the screen finds a working provider rather than offering the settings.
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The system would deliver this callback; here it is called directly with both permissions
        // granted, after the shadow already holds them.
        screen.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Idling lets the screen finish the work it posted after the grant, so it is listening
        // before the position is sent.
        MainScreenRun.idle();

        // a position by Lipowa
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.7534);
        here.setLongitude(19.4492);
        here.setAccuracy(12);
        here.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to every listener registered for GPS, and the following
        // idle runs what they post.
        locations.simulateLocation(here);
        MainScreenRun.idle();
        // The fix's accuracy of 12 is reported whole, as "12 metrów".
        assertEquals("Dokładność pozycji: 12 metrów", ShadowToast.getTextOfLatestToast());
        ListView list = screen.findViewById(R.id.stoplistgps_list);
        List<String> rows = new ArrayList<>();
        // Only the first three rows are read, each joined as "name distance", to check the sort
        // order nearest first.
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.gps_stop_list_adapter_tv_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.gps_stop_list_adapter_tv_distance)).getText());
        }
        assertEquals(10, list.getCount());
        assertEquals(Arrays.asList("Lipowa 39 m", "Szkoła 512 m", "Dworzec 798 m"), rows);

        // a stop opens its lines
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(StopLinesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("stopNr", -1));
        assertEquals("Szkoła", JaltevikApp.getTransitDataModel().filteredStops.get(1).name);

        // the map: the stops around the position, all pinned alike, nothing to confirm
        shadowOf(screen).clickMenuItem(R.id.action_map);
        Intent mapIntent = shadowOf(screen).getNextStartedActivity();
        // The coordinates travel as whole millionths of a degree: 19.4492 × 1,000,000 = 19449200
        // for x and 51.7534 × 1,000,000 = 51753400 for y.
        assertEquals(Arrays.asList(19449200, 51753400, 6), Arrays.asList(mapIntent.getIntExtra("x", 0),
                mapIntent.getIntExtra("y", 0), mapIntent.getIntExtra("mapmode", 0)));
        MyMapActivity map = MyMapActivityTest.map(MyMapActivity.class, mapIntent);
        GoogleMap google = map.map.getGoogleMap();
        assertEquals("Najbliższe przystanki", map.toolbar.getTitle().toString());
        // The camera is centred on the simulated fix, not on any stop.
        assertEquals("51.7534 19.4492", MyMapActivityTest.place(google.getCameraPosition().target));
        assertEquals(Arrays.asList(MyMapActivityTest.LIPOWA, MyMapActivityTest.LIPOWA), MyMapActivityTest.markers(google));
        assertEquals(View.GONE, map.okButton.getVisibility());
    }

    @Test
    public void withThePermissionHeldTheTr2StopsAreSortedAndTheTr2MapOpens() {
        MainActivity main = run.loaded("Dębowo");
        main.getStopList().mapButton.performClick();
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        StopListGpsActivity screen = Robolectric.buildActivity(StopListGpsActivity.class,
                run.nextStarted(StopListGpsActivity.class)).setup().get();
        // by Park
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.7712);
        here.setLongitude(19.4920);
        here.setAccuracy(30);
        here.setTime(System.currentTimeMillis());
        locations.simulateLocation(here);
        MainScreenRun.idle();
        ListView list = screen.findViewById(R.id.stoplistgps_list);
        assertEquals(10, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Rynek 490 m", ((TextView) row.findViewById(R.id.gps_stop_list_adapter_tv_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.gps_stop_list_adapter_tv_distance)).getText());

        shadowOf(screen).clickMenuItem(R.id.action_map);
        // A TR2 city's stops open the second map activity.
        MyMapActivity2 map = MyMapActivityTest.map(MyMapActivity2.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("51.7712 19.4920", MyMapActivityTest.place(map.map.getGoogleMap().getCameraPosition().target));
        assertEquals(Arrays.asList(MyMapActivity2Test.PARK, MyMapActivity2Test.PARK), MyMapActivityTest.markers(map.map.getGoogleMap()));
        assertEquals(View.GONE, map.okButton.getVisibility());
    }

    @Test
    public void refusedPermissionClosesAndLocationOffOrACityWithoutPlacesAsksFirst() throws Exception {
        // The served city list is edited so Łąkowice's line ends in 0 rather than 3, which later
        // leaves the screen with no placed stop to show on a map.
        run.serve("miasta5.tsv", run.cityList().replace("Łąkowice\t2101151200\t3", "Łąkowice\t2101151200\t0"));
        MainActivity main = run.loaded("Łąkowice");
        main.getStopList().mapButton.performClick();
        StopListGpsActivity screen = Robolectric.buildActivity(StopListGpsActivity.class,
                run.nextStarted(StopListGpsActivity.class)).setup().get();
        // Both permissions denied: the screen explains itself in a toast and finishes.
        screen.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Zezwól aplikacji na dostęp do lokalizacji, aby zobaczyć najbliższe przystanki", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // location off: the settings are offered
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The first screen is finishing, so a fresh one is built with location off; at setup it
        // shows the settings dialog.
        screen = Robolectric.buildActivity(StopListGpsActivity.class, new Intent(main, StopListGpsActivity.class)).setup().get();
        screen.gpsSettingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button must start the system location settings, and the toast then tells
        // the user to come back.
        run.nextStarted(intent -> Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(intent.getAction()));
        assertEquals("Włącz lokalizację i wróć do aplikacji", ShadowToast.getTextOfLatestToast());

        // no stop of the city placed: no map, it says so
        shadowOf(screen).clickMenuItem(R.id.action_map);
        // Every intent started after the menu tap is drained, so none of them may be a map
        // activity.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getComponent()).contains("MyMapActivity"));
        }
        assertEquals(main.getString(R.string.map_no_gps_stops_message),
                ((TextView) run.dialog().findViewById(android.R.id.message)).getText().toString());

        // with no main screen left (the process started again on this screen) the map is not opened
        MainActivity.instance = null;
        shadowOf(screen).clickMenuItem(R.id.action_map);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
