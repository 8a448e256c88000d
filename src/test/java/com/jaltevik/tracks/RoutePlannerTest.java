package com.jaltevik.tracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltevik.BusStop;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.JaltevikApp;
import com.jaltevik.MainScreenRun;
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
import org.robolectric.shadows.ShadowActivity;

/** The route planner's jobs run from the main screen, for the TR1 city Łąkowice and the TR2 city Dębowo. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {
    private MainScreenRun run;
    private MainActivity main;
    private int request;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /** The screen of the class MainActivity started for a result, set up; its request code kept for answer(). */
    private <T extends Activity> T open(Class<T> type) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        MainScreenRun.waitFor(() -> {
            next[0] = shadowOf(main).getNextStartedActivityForResult();
            return next[0] != null && type.getName().equals(next[0].intent.getComponent().getClassName());
        });
        request = next[0].requestCode;
        return Robolectric.buildActivity(type, next[0].intent).setup().get();
    }

    /** The screen's result handed back to MainActivity, as Android does once it has finished. */
    private void answer(Activity screen) {
        assertTrue(screen.isFinishing());
        main.onActivityResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        MainScreenRun.idle();
    }

    /** Taps the row of the list showing the text (an adapter row's own text or its item's). */
    private static void tapRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (text.equals(String.valueOf(adapter.getItem(i))) || contains(row, text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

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
        endRow.performClick();
        ChooseTrackStartStopActivity kinds = open(ChooseTrackStartStopActivity.class);
        tapRow(kinds.listView, main.getString(kindLabel));
        answer(kinds);
    }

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
            String[] stops = group.split(",");
            int id = db.insertGroup("Grupa " + stops[0], MainActivity.getCityId());
            for (String stop : stops) {
                if (JaltevikApp.getLocationProvider() instanceof FavoritesListModel) {
                    db.insertGroupElementV2(JaltevikApp.getPrefs().findFavoriteStopByName(stop).getPermanentId(), id, 2);
                } else {
                    db.insertGroupElement(stop, id, 2);
                }
            }
        }
        JaltevikApp.getLocationProvider().loadGroups();
    }

    @Test
    public void tr1RouteEndsOfEachKindAndSwapped() {
        main = run.loaded("Łąkowice");
        NewTrackList planner = main.getTrackList();
        JaltevikApp.getTransitDataModel().toggleStopById(tr1Stop("Szkoła"));
        addGroups("Rynek,Lipowa", "Dworzec");

        pickKind(planner.fromLayout, R.string.label_track_place_kind_stop);
        StopChooserActivity stops = open(StopChooserActivity.class);
        tapRow(stops.stopListView, "Rynek");
        answer(stops);
        assertEquals("Rynek", planner.startPoint.getName());

        pickKind(planner.toLayout, R.string.label_track_place_kind_fav_stop);
        stops = open(StopChooserActivity.class);
        assertEquals(1, stops.stopListView.getAdapter().getCount());
        tapRow(stops.stopListView, "Szkoła");
        answer(stops);
        assertEquals("Szkoła", planner.endPoint.getName());

        planner.swapButton.performClick();
        assertEquals("Szkoła", planner.startPoint.getName());
        assertEquals("Rynek", planner.endPoint.getName());

        pickKind(planner.toLayout, R.string.label_track_place_kind_stops_group);
        ChooseGroupActivity groups = open(ChooseGroupActivity.class);
        tapRow(groups.listView, "Grupa Dworzec");
        answer(groups);
        assertEquals(TrackFavEntry.RodzajMiejsca.GRUPA, planner.endPoint.getPlaceType());
        assertEquals("Grupa Dworzec", planner.endPoint.getName());
        assertEquals(1, planner.routeIndicesFor(planner.endPoint).length);

        // a point on the map: the planner sends the end's point and takes the ticked stops the map returns
        pickKind(planner.fromLayout, R.string.label_track_place_kind_map);
        Intent map = run.nextStarted(MyMapActivity.class);
        assertEquals(4, map.getIntExtra("mapmode", 0));
        main.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("x", 19480100).putExtra("y", 51770200)
                .putExtra("p0", 3).putExtra("p1", 4));
        assertEquals(TrackFavEntry.RodzajMiejsca.GRUPAADHOC, planner.startPoint.getPlaceType());
        assertArrayEquals(new int[] {3, 4}, planner.routeIndicesFor(planner.startPoint));
        assertEquals(main.getString(R.string.label_place_on_map), planner.endpointLabel(planner.startPoint));

        // an address: the found address goes on to the map, whose point becomes the end
        pickKind(planner.toLayout, R.string.label_track_place_kind_address);
        Intent address = run.nextStarted(AdresyActivity.class);
        main.onActivityResult(10, address.getIntExtra("mapmode", 0), new Intent().putExtra("address", "Lipowa 5, Łąkowice")
                .putExtra("mapmode", 5).putExtra("x", 19480100).putExtra("y", 51770200));
        map = run.nextStarted(MyMapActivity.class);
        assertEquals(5, map.getIntExtra("mapmode", 0));
        main.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("x", 19480100).putExtra("y", 51770200)
                .putExtra("p0", 2));
        assertEquals("Lipowa 5, Łąkowice", planner.endPoint.getName());
        assertArrayEquals(new int[] {2}, planner.routeIndicesFor(planner.endPoint));
    }

    @Test
    public void leavingTheGroupChooserKeepsTheEndAndAnyGroupRowIsAGroup() {
        main = run.loaded("Łąkowice");
        NewTrackList planner = main.getTrackList();
        addGroups("Rynek", "Lipowa", "Dworzec", "Szkoła", "Żwirki", "Cmentarz", "Zajezdnia", "Łąkowa", "Śródmieście", "Ćmielowska");
        String start = planner.startPoint.getName();
        pickKind(planner.fromLayout, R.string.label_track_place_kind_stops_group);
        ChooseGroupActivity groups = open(ChooseGroupActivity.class);
        groups.onBackPressed();
        answer(groups);
        assertEquals(start, planner.startPoint.getName());

        pickKind(planner.toLayout, R.string.label_track_place_kind_stops_group);
        groups = open(ChooseGroupActivity.class);
        tapRow(groups.listView, "Grupa Ćmielowska");
        answer(groups);
        assertEquals("Grupa Ćmielowska", planner.endPoint.getName());
    }
}
