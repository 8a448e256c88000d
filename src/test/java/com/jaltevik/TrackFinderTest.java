/*
 * Runs the TR2 route search of a FavoritesListModel on a sample city that is downloaded and opened
 * afresh for every test, with its server stopped afterwards. Each test builds origin and
 * destination endpoints with at and calls search. Search waits for the background load, drains the
 * main looper and flattens every route to one line of row type, times and legs. In these results
 * row type 0 is a direct ride, 1 one change and 2 two changes.
 */
package com.jaltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.jaltevik.trcommonj.ConstJ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The TR2 route search on the sample city: lines 1, 2 and 3 meet at Rynek and Uniwersytet, line 4 stands apart. */
@RunWith(RobolectricTestRunner.class)
public class TrackFinderTest {
    private SampleTr2City city;
    private FavoritesListModel model;

    @Before
    public void setUp() throws Exception {
        city = new SampleTr2City();
        city.download();
        model = city.open();
    }

    @After
    public void tearDown() {
        city.server.stop();
    }

    private ArrayList<TrackEndpoint> at(String... stops) {
        ArrayList<TrackEndpoint> endpoints = new ArrayList<>();
        for (String stop : stops) {
            // Each argument is a stop name, optionally followed by + and the minutes of walking.
            // "Park+3" gives Park with a 3-minute walk, and a plain "Dworzec" gives a walk of 0.
            String[] nameAndWalk = stop.split("\\+");
            endpoints.add(new TrackEndpoint(model.findFavoriteStopByName(nameAndWalk[0]),
                    nameAndWalk.length > 1 ? Integer.parseInt(nameAndWalk[1]) : 0));
        }
        return endpoints;
    }

    /** TrackResultTR2Activity's search on a working day with 2 minutes to change; each route as its row type, times and legs. */
    private List<String> search(ArrayList<TrackEndpoint> from, ArrayList<TrackEndpoint> to, int minute, boolean forward,
                                int maxWait) throws Exception {
        model.loadDataAsync(new TrackQuery(model, from, to, ConstJ.DNI.WTO, minute, forward, true, true, true, maxWait, 2));
        ((AsyncTask<?, ?, ?>) model.loadTask).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(model.currentQuery);
        List<String> routes = new ArrayList<>();
        for (int i = 0; i < model.getPendingCount(); i++) {
            TrackBase route = (TrackBase) model.getFavoriteSource().getItem(i);
            // Newlines in the share text separate the legs, so replacing them with "; " keeps a
            // whole route on one line.
            routes.add(model.getFavoriteSource().getItemViewType(i) + " " + route.getDepartureTimeText() + "-"
                    + route.getArrivalTimeText() + " " + route.getShareText().replace("\n", "; "));
        }
        return routes;
    }

    @Test
    public void directRoutesInTheThreeHoursFromTheMinute() throws Exception {
        assertEquals(Arrays.asList("0 7:00-7:08 Linia 1: Dworzec 7:00 - Szpital 7:08",
                "0 7:30-7:38 Linia 1: Dworzec 7:30 - Szpital 7:38",
                "0 8:00-8:08 Linia 1: Dworzec 8:00 - Szpital 8:08"),
                search(at("Dworzec"), at("Szpital"), 7 * 60, true, 120));
    }

    @Test
    public void oneChangeWithTheWalksToAndFromTheStops() throws Exception {
        // A 5-minute walk from 6:55 reaches Dworzec for the 7:00 ride. The change at Rynek, 7:04
        // to 7:10, waits 6 minutes, within the 10 allowed. The 3-minute walk after Park 7:15 makes
        // the arrival 7:18.
        assertEquals(Collections.singletonList("1 6:55-7:18 Linia 1: Dworzec 7:00 - Rynek 7:04; Linia 2: Rynek 7:10 - Park 7:15"),
                search(at("Dworzec+5"), at("Park+3"), 6 * 60 + 55, true, 10));
    }

    @Test
    public void twoChangesWhenNoLineGoesThere() throws Exception {
        // Both changes wait 6 minutes, 7:04 to 7:10 and 7:19 to 7:25, within the 10 allowed.
        List<String> routes = search(at("Dworzec"), at("Łąkowa"), 7 * 60, true, 10);
        assertEquals(Arrays.asList(
                "2 7:00-7:28 Linia 1: Dworzec 7:00 - Rynek 7:04; Linia 2: Rynek 7:10 - Uniwersytet 7:19; Linia 3: Uniwersytet 7:25 - Łąkowa 7:28",
                "2 8:00-8:28 Linia 1: Dworzec 8:00 - Rynek 8:04; Linia 2: Rynek 8:10 - Uniwersytet 8:19; Linia 3: Uniwersytet 8:25 - Łąkowa 8:28"),
                routes);
        // The details screen lists the stops ridden past between a leg's ends.
        TrackSegment second = ((TrackItemTwoChanges) model.pending.get(0)).secondLeg;
        List<String[]> between = second.trip.getStopsBetween(second.getStartIndex(), second.getEndIndex());
        assertEquals(1, between.size());
        assertEquals("7:15 Park", between.get(0)[0] + between.get(0)[1]);
    }

    @Test
    public void noChangeAtAStopTheSearchStartsOrEndsAt() throws Exception {
        // Rynek, where line 1 meets line 2, is itself a destination, and then an origin.
        assertEquals(Arrays.asList("0 7:00-7:04 Linia 1: Dworzec 7:00 - Rynek 7:04",
                "0 7:30-7:34 Linia 1: Dworzec 7:30 - Rynek 7:34",
                "0 8:00-8:04 Linia 1: Dworzec 8:00 - Rynek 8:04"),
                search(at("Dworzec"), at("Rynek", "Park"), 7 * 60, true, 10));
        assertEquals(Collections.singletonList("1 7:10-7:28 Linia 2: Rynek 7:10 - Uniwersytet 7:19; Linia 3: Uniwersytet 7:25 - Łąkowa 7:28"),
                search(at("Dworzec", "Rynek"), at("Łąkowa"), 7 * 60 + 5, true, 10));
    }

    @Test
    public void byArrivalTimeTheWaitIsFromArrivalToDeparture() throws Exception {
        // Searching backwards, 8:10 is the latest arrival; the routes arriving 7:38 and 8:08 are
        // listed earliest first.
        assertEquals(Arrays.asList("0 7:30-7:38 Linia 1: Dworzec 7:30 - Szpital 7:38",
                "0 8:00-8:08 Linia 1: Dworzec 8:00 - Szpital 8:08"),
                search(at("Dworzec"), at("Szpital"), 8 * 60 + 10, false, 120));
        // Rynek 7:04 to 7:10 is a wait of 6 minutes, within 8; the ride before it takes 4 more.
        assertEquals(Collections.singletonList("1 7:00-7:15 Linia 1: Dworzec 7:00 - Rynek 7:04; Linia 2: Rynek 7:10 - Park 7:15"),
                search(at("Dworzec"), at("Park"), 7 * 60 + 20, false, 8));
    }

    @Test
    public void noRouteToAnUnconnectedLine() throws Exception {
        assertEquals(Collections.emptyList(), search(at("Dworzec"), at("Leśna"), 7 * 60, true, 120));
        // The result screen still hears that the search is over.
        assertEquals(1, ((SampleTr2City.Listener) model.database).searchesDone);
    }
}
