/*
 * Drives the TR2 map screen, MyMapActivity2, from the main screen along each path that opens it: a
 * stop's lines screen, a line's details screen, a found route's details screen, the pick-a-point
 * request and the address search. Each test gets a fresh MainScreenRun, loads a sample city and
 * follows the intent the app starts. It builds the map with MyMapActivityTest.map so the camera's
 * delayed moves are done before any assert. Markers, polylines and the camera target are compared
 * as four-decimal "lat lng" strings from MyMapActivityTest's helpers, against the stop places kept
 * in the constants below.
 */
package com.jaltevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.JaltevikApp;
import com.jaltevik.MainScreenRun;
import com.jaltevik.R;
import com.jaltevik.TrackEndpoint;
import com.jaltevik.TrackQuery;
import com.jaltevik.buslist.BusDetailsActivity;
import com.jaltevik.tracks.TrackDetailsActivity;
import com.jaltevik.trcommonj.ConstJ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The TR2 map in each mode the app opens it in, run from the start against the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyMapActivity2Test {
    /**
     * Replaced in setUp before every test, so no test sees the state another left behind.
     */
    private MainScreenRun run;
    /**
     * Assigned by each test once its city is loaded; tests that start later screens for results
     * read them back through this activity's shadow.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after a failing test too, so the run is always stopped.
        run.stop();
    }

    // Places of the sample city's stops (tr2/DBW/przystanki.txt).
    static final String DWORZEC = "51.7702 19.4801", RYNEK = "51.7731 19.4856", SZPITAL = "51.7768 19.4903",
            ZAJEZDNIA = "51.7805 19.4950", PARK = "51.7712 19.4922";

    /**
     * Valid only after the screen has been built and set up, as MyMapActivityTest.map does; before
     * that the map has no GoogleMap to return.
     */
    private static GoogleMap google(MyMapActivity2 screen) {
        return screen.map.getGoogleMap();
    }

    @Test
    public void stopIsShownByThePinsOfItsPosts() throws Exception {
        // the sample city with a second post of Rynek, in a copy of its folder
        Path tr2 = new File(run.server.root, "tr2/DBW").toPath();
        // Removes the server's tr2 entry so a copied folder can replace it; Files.delete throws if
        // the entry is missing or is a non-empty directory, so the test needs it to be deletable.
        Files.delete(tr2.getParent());
        Files.createDirectories(tr2);
        // The source path is relative to the working directory; every file of the sample city is
        // copied, so only the stop file differs from the served one.
        for (File file : new File("stubs/dataserver/tr2/DBW").listFiles()) {
            Files.copy(file.toPath(), tr2.resolve(file.getName()));
        }
        // Appends a second, tab-separated Rynek row at 51.7735 19.4862; the assertion on the
        // markers below expects it as the second pin.
        Files.write(tr2.resolve("przystanki.txt"), "111\tRynek\t51.7735\t19.4862\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        // The city is loaded only after the files are changed, so its data includes the added
        // post.
        main = run.loaded("Dębowo");

        // Row 5 of the stop list is Rynek, as the title asserted below shows.
        main.getStopList().listView.performItemClick(null, 5, 5);
        StopLinesActivity lines = Robolectric.buildActivity(StopLinesActivity.class,
                run.nextStarted(StopLinesActivity.class)).setup().get();
        shadowOf(lines).clickMenuItem(R.id.action_show_on_map);
        Intent shown = run.nextStarted(MyMapActivity2.class);
        MyMapActivity2 screen = MyMapActivityTest.map(MyMapActivity2.class, shown);
        assertEquals("Przystanek: Rynek", screen.mapTitleToolbar.getTitle().toString());
        // The first two markers are Rynek's two posts, the first listed post before the appended
        // one; subList ignores any markers after them.
        assertEquals(Arrays.asList(RYNEK, "51.7735 19.4862"), MyMapActivityTest.markers(google(screen)).subList(0, 2));
        // With two posts the camera centres on the first one, not on a point between them.
        assertEquals(RYNEK, MyMapActivityTest.place(google(screen).getCameraPosition().target));

        // the phone turned: the screen is built again and shows the stop again
        ActivityController<MyMapActivity2> turned = Robolectric.buildActivity(MyMapActivity2.class, shown).setup().recreate();
        // The rebuilt map also moves its camera on delayed posts, so one second of main-looper
        // time is run before reading its target, as map does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(RYNEK, MyMapActivityTest.place(google(turned.get()).getCameraPosition().target));
    }

    @Test
    public void lineIsDrawnAlongItsStops() {
        main = run.loaded("Dębowo");
        main.getBusList().listView.performItemClick(null, 0, 0);
        BusDetailsActivity details = Robolectric.buildActivity(BusDetailsActivity.class,
                run.nextStarted(BusDetailsActivity.class)).setup().get();
        shadowOf(details).clickMenuItem(R.id.action_show_on_map);
        MyMapActivity2 screen = MyMapActivityTest.map(MyMapActivity2.class, run.nextStarted(MyMapActivity2.class));
        GoogleMap map = google(screen);
        assertEquals("1 → Zajezdnia", screen.mapTitleToolbar.getTitle().toString());
        assertEquals(Collections.singletonList(Arrays.asList(DWORZEC, RYNEK, SZPITAL, ZAJEZDNIA)),
                Collections.singletonList(MyMapActivityTest.line(map.getPolylines().get(0))));
        assertTrue(MyMapActivityTest.markers(map).containsAll(Arrays.asList(DWORZEC, RYNEK, SZPITAL, ZAJEZDNIA)));
        // The target is the centre of the line's ends: (51.7702 + 51.7805) / 2 ≈ 51.7754 and
        // (19.4801 + 19.4950) / 2 ≈ 19.4876.
        assertEquals("51.7754 19.4876", MyMapActivityTest.place(map.getCameraPosition().target));
    }

    @Test
    public void foundTrackIsDrawnLegByLeg() throws Exception {
        main = run.loaded("Dębowo");
        // the route search, and the found route's details screen
        FavoritesListModel model = JaltevikApp.getTr2Model();
        ArrayList<TrackEndpoint> from = new ArrayList<>(Arrays.asList(new TrackEndpoint(model.findFavoriteStopByName("Dworzec"), 5)));
        ArrayList<TrackEndpoint> to = new ArrayList<>(Arrays.asList(new TrackEndpoint(model.findFavoriteStopByName("Park"), 3)));
        // The start time is given in minutes: 6 * 60 + 55 = 415, i.e. 6:55, on the day
        // ConstJ.DNI.WTO.
        model.loadDataAsync(new TrackQuery(model, from, to, ConstJ.DNI.WTO, 6 * 60 + 55, true, true, true, true, 10, 2));
        ((AsyncTask<?, ?, ?>) model.loadTask).get(20, TimeUnit.SECONDS);
        // Runs the main-looper work the finished task posted, so the found routes are in the model
        // before the details screen reads them.
        MainScreenRun.idle();
        TrackDetailsActivity details = Robolectric.buildActivity(TrackDetailsActivity.class,
                new Intent(main, TrackDetailsActivity.class).putExtra("track_position", 0)).setup().get();
        shadowOf(details).clickMenuItem(R.id.action_show_on_map);
        // The details screen was built here and not by run, so its started intent is read from its
        // own shadow.
        MyMapActivity2 screen = MyMapActivityTest.map(MyMapActivity2.class, shadowOf(details).getNextStartedActivity());
        GoogleMap map = google(screen);
        assertEquals("Trasa (1 + 2)", screen.mapTitleToolbar.getTitle().toString());
        // Two legs: the first ends at Rynek, where the second begins.
        assertEquals(2, map.getPolylines().size());
        assertEquals(Arrays.asList(DWORZEC, RYNEK), MyMapActivityTest.line(map.getPolylines().get(0)));
        assertEquals(Arrays.asList(RYNEK, PARK), MyMapActivityTest.line(map.getPolylines().get(1)));
    }

    @Test
    public void pickedPointGoesOnToTheNearestStops() throws Exception {
        // a city with part of its stops placed warns before the map opens
        run.serve("miasta5.tsv", run.cityList().replace("Dębowo\t2101201200\t3", "Dębowo\t2101201200\t2"));
        main = run.loaded("Dębowo");
        // Request 106 with result 7 leads, once the warning is dismissed, to a map request that
        // carries request code 7.
        main.onActivityResult(106, 7, null);
        assertEquals("Tylko 9 z 10 przystanków ma znane położenie; na mapie są tylko one.",
                ((TextView) run.dialog().findViewById(R.id.coveragewarn_txt)).getText().toString());
        // The neutral button closes the warning and goes on to start the map.
        run.press(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, asked.requestCode);
        MyMapActivity2 screen = MyMapActivityTest.map(MyMapActivity2.class, asked.intent);
        assertEquals("Wskaż miejsce", screen.mapTitleToolbar.getTitle().toString());
        // no point yet: the city's centre, the stops in sight pinned and named
        assertEquals(Arrays.asList(PARK, PARK), MyMapActivityTest.markers(google(screen)));

        // With no point picked, OK hands on the camera's current centre.
        screen.okButton.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.jaltevik.tracks.NewCurrentPositionActivity", next.getComponent().getClassName());
        // FORWARD_RESULT passes the next screen's result to the main screen that asked this one,
        // since this screen finishes.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // x carries the longitude and y the latitude.
        double[] camera = {google(screen).getCameraPosition().target.longitude, google(screen).getCameraPosition().target.latitude};
        assertEquals(camera[0], next.getDoubleExtra("x", 0), 1e-9);
        assertEquals(camera[1], next.getDoubleExtra("y", 0), 1e-9);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addressIsShownWithItsNearestStopsAndGoesOnWithThem() {
        main = run.loaded("Dębowo");
        // Request 106 with result 9 starts the address screen for a result.
        main.onActivityResult(106, 9, null);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        AdresyActivity screen = Robolectric.buildActivity(AdresyActivity.class, asked.intent).setup().get();
        screen.addressField.setText("Szpitalna 2");
        screen.searchButton.performClick();
        // The search runs off the main thread; its progress dialog is cleared when it ends.
        MainScreenRun.waitFor(() -> screen.progressDialog == null);
        // Result code 12 becomes the request code of the map the main screen opens next.
        assertEquals(12, shadowOf(screen).getResultCode());

        // Hands the address screen's result to the main screen by hand, as the framework would on
        // return.
        main.onActivityResult(asked.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowActivity.IntentForResult mapAsked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(12, mapAsked.requestCode);
        MyMapActivity2 map = MyMapActivityTest.map(MyMapActivity2.class, mapAsked.intent);
        assertEquals("Adres: Szpitalna 2, 95-002 Dębowo, Poland", map.mapTitleToolbar.getTitle().toString());
        // the address's pin, and Szpital's beside it
        assertEquals(Arrays.asList("51.7766 19.4898", SZPITAL), MyMapActivityTest.markers(google(map)).subList(0, 2));
        // OK is shown here, so the found address can be handed on from the map.
        assertEquals(View.VISIBLE, map.okButton.getVisibility());

        map.okButton.performClick();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals("com.jaltevik.tracks.NewCurrentPositionActivity", next.getComponent().getClassName());
        // The address text and its coordinates go on together, longitude as x and latitude as y,
        // matched to within 1e-9.
        assertEquals("Szpitalna 2, 95-002 Dębowo, Poland", next.getStringExtra("address"));
        assertEquals(19.4898, next.getDoubleExtra("x", 0), 1e-9);
        assertEquals(51.7766, next.getDoubleExtra("y", 0), 1e-9);
    }
}
