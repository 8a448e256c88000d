/*
 * Drives TransitDataModel end to end on a sample city. Each test fetches city 2's zip over HTTP
 * from a local data server, imports it into a newly created TransportDatabase and loads stops and
 * lines. It then checks stop order, departures, favourites, groups, route searches, and the error
 * paths of damaged or incomplete zips. Listener records the model's callbacks, counting finished
 * searches and keeping the map request. Tests that alter the zip first download it, rewrite
 * entries with rewriteZip and reopen it without a second import.
 */
package com.jaltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jaltevik.stubs.DataServer;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The TR1 model of the sample city, fetched from the data server stand-in as MainActivity fetches it. */
@RunWith(RobolectricTestRunner.class)
public class TransitDataModelTest {
    /**
     * The city number names the zip file (2.zip), is stored as the chosen-city preference and goes
     * into the download query.
     */
    private static final int CITY = 2;
    private Context ctx;
    private TransportDatabase db;
    private DataServer server;
    private File zip;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build a new database object instead of handing
        // back one from an earlier test.
        TransportDatabase.instance = null;
        db = TransportDatabase.getInstance(ctx);
        server = DataServer.start(new File("stubs/dataserver"));
        server.pointApp();
        zip = new File(UtilsCommon.dataDir(ctx) + CITY + ".zip");
        // The data directory may not exist yet in a fresh application, so it is created before
        // anything writes the zip.
        zip.getParentFile().mkdirs();
        // commit stores the preference synchronously, so the chosen city is in place before the
        // model runs.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("miasto", CITY).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Counts each refresh request as one finished search and keeps the callback passed to openMap,
     * so tests can read the map's title, mode and stops. The remaining callbacks do nothing.
     */
    private static class Listener implements AppCallbacks {
        int searchesDone;
        Callback map;
        public void openMap(Callback callback) { map = callback; }
        public void execSql(String sql, String[] args) {}
        public Cursor rawQuery(String sql, String[] args) { return null; }
        public void onFavoritesChanged() {}
        public void onLinesChanged() {}
        public void onStopsChanged() {}
        public void onHistoryChanged() {}
        public void onRefreshRequested() { searchesDone++; }
        public void onProgress(int progress) {}
        public void onCoordinatesLoadError() {}
        public void deleteCityFile(int cityId) {}
        public void onDbVersionChanged(int cityId) {}
        public void log(String msg) {}
    }

    /** MainActivity's order: open the zip in the registered model, import it (AppFlags), load the city. */
    private TransitDataModel open(boolean runImport) throws Exception {
        TransitDataModel model = new TransitDataModel(db, new Listener(), UtilsCommon.dataDir(ctx), false);
        JaltevikApp.setTransitDataModel(model);
        model.setZipFile(new ZipFile(zip));
        // When false, the database must already hold this city from an earlier import in the same
        // test, as in the tests that rewrite the zip after downloading it.
        if (runImport) {
            assertTrue(runImport());
        }
        model.loadCity(CITY);
        model.loadLines(CITY);
        return model;
    }

    private boolean runImport() throws Exception {
        AppFlags task = new AppFlags();
        DebugLog.runConfigLoad(task);
        // Waits up to 20 seconds for the task's result. Idling the main looper then runs the work
        // it posted there, after which the in-progress flag must be off.
        boolean imported = task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppFlags.operationInProgress);
        return imported;
    }

    private TransitDataModel download() throws Exception {
        // The response body overwrites any earlier zip for the city and is then opened and
        // imported.
        try (InputStream in = new URL(UtilsCommon.downloadUrl + "?m=" + CITY + "&sdk=35&uniq=1").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return open(true);
    }

    private static List<String> stopNames(List<BusStop> stops) {
        List<String> names = new ArrayList<>();
        for (BusStop stop : stops) {
            names.add(stop.name);
        }
        return names;
    }

    @Test
    public void downloadedCityIsImportedAndLoadsInPolishOrder() throws Exception {
        TransitDataModel model = download();

        // Ć, Ł, Ś and Ż sort right after C, L, S and Z, as in the Polish alphabet. Code-point
        // order would put all of them after Z.
        assertEquals(Arrays.asList("Cmentarz", "Ćmielowska", "Dworzec", "Lipowa", "Łąkowa", "Rynek", "Szkoła",
                "Śródmieście", "Zajezdnia", "Żwirki"), stopNames(model.filteredStops));
        assertEquals(4, model.getLineCount());
        assertEquals("2", model.getLineName(3));
        assertEquals("Cmentarz", model.getLineRoute(3));
        assertEquals(2101151200L, model.getDataVersion());
        String[] info = model.getZipInfo();
        assertEquals("31.12.2021", info[2]);
        assertEquals("210115_1200", info[6]);
        assertEquals(10, model.getLocatedStopCount());

        Location nearRynek = new Location("gps");
        nearRynek.setLatitude(51.7611);
        nearRynek.setLongitude(19.4597);
        // A position next to Rynek reorders filteredStops by distance, putting Rynek first.
        model.updateLocation(nearRynek);
        assertEquals("Rynek", model.filteredStops.get(0).name);
    }

    @Test
    public void departuresOfAStopAndOfALineAtAStop() throws Exception {
        TransitDataModel model = download();
        // 9 * 60 is 540, which shows as the 9:00 in the description below; Saturday selects that
        // day's departures.
        model.setTimeAndDayType(9 * 60, ConstJ.DNI.SOB);
        int rynek = stopNames(model.filteredStops).indexOf("Rynek");

        assertEquals("Przystanek Rynek, sobota, godzina 9:00\nLinia 1: 9:34 12:34 15:34\nLinia 2: 10:06\n"
                + "Linia 2: 11:29\nLinia 1: 13:10\n", model.getStopDescription(rynek));
        assertEquals("Linia 1 -> Zajezdnia, przystanek Rynek, odjazdy: 9:34 12:34 15:34", model.getDepartureSummary(0, 1));

        assertEquals("Łąkowa", model.getStopName(0, 3));
        // The a after 22:20 is a marked departure, and getStopLegend gives the text for that mark.
        assertEquals("5:20 6:20 7:20 7:50 8:20 12:20 16:20 22:20a", model.getDepartureText(0, 3, ConstJ.DNI.WTO));
        assertEquals("8:55 14:55", model.getDepartureText(0, 3, ConstJ.DNI.NIE));
        // A line and stop with no Sunday departures gives an empty string.
        assertEquals("", model.getDepartureText(2, 0, ConstJ.DNI.NIE));
        assertEquals("a - kurs do zajezdni", model.getStopLegend(0, 3));
        assertTrue(model.getLineTimetable("1a.txt").getDeparture(3).onRequest);
    }

    @Test
    public void favouriteLineAndStopTogglesPersist() throws Exception {
        TransitDataModel model = download();
        int lakowa = stopNames(model.filteredStops).indexOf("Łąkowa");
        model.toggleLineFavorite(1);
        model.toggleVisibleStop(lakowa);

        // open(false) builds a second model on the same database without importing, so the toggles
        // must have been written to the database.
        TransitDataModel again = open(false);
        again.refreshAll();
        assertTrue(again.isLineFavorite(1));
        assertFalse(again.isLineFavorite(0));
        assertEquals(1, again.getFavoriteLineCount());
        // The favourite stop's name comes back in capitals.
        assertEquals("ŁĄKOWA", again.getFavoriteStopName(0));

        again.toggleVisibleStop(lakowa);
        // The third model reads the stop as not favourite even before refreshAll; after refreshAll
        // no favourite stops remain.
        TransitDataModel third = open(false);
        assertFalse(third.isStopFavorite(lakowa));
        third.refreshAll();
        assertEquals(0, third.favoriteStopCount());
    }

    @Test
    public void groupsKeepTheStopsTheCityKnows() throws Exception {
        TransitDataModel model = download();
        int group = db.insertGroup("Centrum", CITY);
        // Three elements are stored by name: "srodmiescie" without Polish letters or capitals,
        // "Rynek" as spelled, and "Nieznana", which is no stop of the city.
        db.insertGroupElement("srodmiescie", group, 5);
        db.insertGroupElement("Rynek", group, 0);
        db.insertGroupElement("Nieznana", group, 3);

        model.loadGroups();
        assertEquals(1, model.getGroupCount());
        assertEquals("Centrum", model.getGroupName(0));
        StopGroup2 loaded = model.findGroup(group);
        // Only two survive loading. The unknown name is dropped, "srodmiescie" is kept for
        // Śródmieście, and each keeps its own minutes.
        assertEquals(2, loaded.stopNames.size());
        assertEquals(5, (int) loaded.stopMinutes.get(loaded.stopNames.indexOf("srodmiescie")));
        assertEquals(0, (int) loaded.stopMinutes.get(loaded.stopNames.indexOf("Rynek")));
    }

    @Test
    public void zipsWithoutVersionOrUnreadableTakeTheirErrorPaths() throws Exception {
        TransitDataModel model = new TransitDataModel(db, new Listener(), UtilsCommon.dataDir(ctx), false);
        // No zip exists yet for city 2 at this point, and getDataVersion gives -1.
        model.cityId = CITY;
        assertEquals(-1, model.getDataVersion());

        // Builds a zip holding only an info.txt with a single line.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("info.txt"));
            out.write("Łąkowice\n".getBytes("UTF-8"));
        }
        // That zip gives version 1; a missing file gave -1 and the non-zip file below gives 0.
        assertEquals(1, model.getDataVersion());
        JaltevikApp.setTransitDataModel(model);
        model.setZipFile(new ZipFile(zip));
        // The info field with no value shows as "?", and importing this zip reports failure.
        assertEquals("?", model.getZipInfo()[6]);
        assertFalse(runImport());

        // Overwrites the zip with HTML text, which is not a zip archive.
        Files.write(zip.toPath(), "<html>Not found</html>".getBytes("UTF-8"));
        assertEquals(0, model.getDataVersion());
        assertThrows(ZipException.class, () -> new ZipFile(zip));
    }

    /** The downloaded zip again with the entry's text replaced, or without the entry when null. */
    private void rewriteZip(String name, String text) throws Exception {
        File copy = new File(zip.getPath() + ".old");
        // The original is moved aside because the new zip is written under the same name while the
        // old one is still being read.
        Files.move(zip.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (ZipFile old = new ZipFile(copy); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (ZipEntry entry : Collections.list(old.entries())) {
                if (!entry.getName().equals(name)) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    old.getInputStream(entry).transferTo(out);
                }
            }
            // Kept entries are copied in their old order; a replacement entry is appended last,
            // and a null text leaves the entry out.
            if (text != null) {
                out.putNextEntry(new ZipEntry(name));
                out.write(text.getBytes("UTF-8"));
            }
        }
    }

    @Test
    public void linesWithAMissingOrEmptyTimetableListNoStops() throws Exception {
        download();
        // Each rewrite starts from the result of the previous one: 2a.txt is emptied, then 2b.txt
        // is removed.
        rewriteZip("2a.txt", "");
        rewriteZip("2b.txt", null);
        TransitDataModel model = open(false);
        for (int line = 2; line < 4; line++) {
            assertEquals(0, model.getDepartureCount(line));
            // With no stops listed, a line's description is only its first line.
            assertEquals(1, model.getLineDescription(line).split("\n").length);
        }
    }

    @Test
    public void aBadCoordinatesRowStillLeavesTheStopsListedInOrder() throws Exception {
        download();
        // One valid coordinates row for stop 0 and one line that is not a row at all.
        rewriteZip("przystankiwsp.txt", "0 51.7592 19.4560\nbez współrzędnych\n");
        TransitDataModel model = open(false);
        // Without a location fix, the stops stay in Polish alphabetical order despite the bad row.
        assertEquals(Arrays.asList("Cmentarz", "Ćmielowska", "Dworzec", "Lipowa", "Łąkowa", "Rynek", "Szkoła",
                "Śródmieście", "Zajezdnia", "Żwirki"), stopNames(model.filteredStops));
    }

    @Test
    public void deletingAnotherCityLeavesTheOpenOneLoaded() throws Exception {
        TransitDataModel model = download();
        File other = new File(UtilsCommon.dataDir(ctx) + "7.zip");
        Files.copy(zip.toPath(), other.toPath());
        // City 7 is not the open city, so its zip is deleted but the loaded stops of city 2
        // remain.
        model.deleteCity(7);
        assertFalse(other.exists());
        assertTrue(zip.exists());
        assertEquals(10, model.filteredStops.size());

        // Deleting the open city removes its zip and also empties the stops held in memory.
        model.deleteCity(CITY);
        assertFalse(zip.exists());
        assertTrue(model.filteredStops.isEmpty());
    }

    @Test
    public void anEmptyCitiesFileLeavesTheServersList() throws Exception {
        // An empty cities file in the data directory is ignored in favour of the server's list
        // address.
        Files.write(new File(UtilsCommon.dataDir(ctx) + "miasta5.tsv").toPath(), new byte[0]);
        assertEquals(UtilsCommon.citiesUrl, UtilsCommon.getCitiesSource(ctx));
    }

    /** TrackResultTR1Activity's search: stop numbers and walks in, trips in the history. */
    private List<HistoryEntry> search(TransitDataModel model, int[] from, int[] walks, int to, boolean changes,
                                      ConstJ.DNI day, int changeTime, int maxChangeTime) throws Exception {
        // The history is cleared first so that it holds only this search's trips.
        model.clearHistory();
        // The search starts at minute 360 (6:00), with a single destination stop whose walk is 0.
        model.executeTask(new TrackSearchRequest(from, new int[]{to}, walks, new int[]{0}, changes, model, 6 * 60, day,
                CITY, changeTime, maxChangeTime));
        ((AsyncTask<?, ?, ?>) model.task).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return model.history;
    }

    // Stop numbers of the sample city (przystanki.txt).
    private static final int DWORZEC = 0, ZAJEZDNIA = 6, ZWIRKI = 7, CMENTARZ = 8, CMIELOWSKA = 9;

    @Test
    public void directTripRidesTheNextRunAfterTheWalk() throws Exception {
        TransitDataModel model = download();
        // A 15-minute walk from 6:00 reaches Dworzec at 6:15, so the trip takes the next run, at
        // 7:10. The departure text, 6:55, is 7:10 minus the walk.
        List<HistoryEntry> trips = search(model, new int[]{DWORZEC}, new int[]{15}, ZAJEZDNIA, true, ConstJ.DNI.WTO, 2, 120);

        assertEquals(1, ((Listener) model.listener).searchesDone);
        assertEquals(1, trips.size());
        assertEquals(0, model.getTimetableProvider().getItemViewType(0));
        DirectTrack trip = (DirectTrack) trips.get(0);
        assertEquals("1", trip.getStartName(model));
        assertEquals("Dworzec", model.stops.get(trip.startIndex).name);
        assertEquals("Zajezdnia", model.stops.get(trip.endIndex).name);
        assertEquals(Arrays.asList("6:55", "7:10", "7:24"), Arrays.asList(trip.getDepartureText(), trip.getStartTime(), trip.getEndTime()));
        assertEquals(Arrays.asList("Dworzec", "Rynek", "Śródmieście", "Łąkowa", "Zajezdnia"), stopNames(trip.stops));
    }

    @Test
    public void oneChangeTripKeepsTheChangeTimesAndShowsOnTheMap() throws Exception {
        TransitDataModel model = download();
        int[] zwirki = {ZWIRKI};
        // With changes not allowed, no single line links Żwirki to Dworzec.
        assertTrue(search(model, zwirki, new int[]{0}, DWORZEC, false, ConstJ.DNI.WTO, 2, 120).isEmpty());

        DualTrack trip = (DualTrack) search(model, zwirki, new int[]{0}, DWORZEC, true, ConstJ.DNI.WTO, 2, 120).get(0);
        assertEquals(1, model.getTimetableProvider().getItemViewType(0));
        assertEquals("Rynek", model.stops.get(trip.getStopIndex()).name);
        assertEquals("2 1", trip.getStartName(model) + " " + trip.getEndName(model));
        // Arriving at Rynek at 6:29 and leaving at 6:40 is an 11-minute wait, at least the change
        // time of 2.
        assertEquals(Arrays.asList("6:20", "6:29", "6:40", "6:44"),
                Arrays.asList(trip.getStartTime(), trip.getTimeAText(), trip.getTimeBText(), trip.getEndTime()));

        // 6:29 + 12 misses the 6:40 ride on line 1; the next leaves at 7:40, 71 minutes on.
        trip = (DualTrack) search(model, zwirki, new int[]{0}, DWORZEC, true, ConstJ.DNI.WTO, 12, 120).get(0);
        assertEquals("7:40 7:44", trip.getTimeBText() + " " + trip.getEndTime());
        // With a limit of 60 minutes, the 71-minute wait is too long and no trip remains.
        assertTrue(search(model, zwirki, new int[]{0}, DWORZEC, true, ConstJ.DNI.WTO, 12, 60).isEmpty());

        // showRoute hands the map callback the first leg as data and the second as extraData, with
        // both legs meeting at Rynek.
        trip.showRoute(1, "(2 + 1)");
        AppCallbacks.Callback map = ((Listener) model.listener).map;
        assertEquals("Trasa 1 (2 + 1) 2", map.title + " " + map.mode);
        assertEquals(Arrays.asList("Żwirki", "Szkoła", "Lipowa", "Rynek"), stopNames(map.data.stops));
        assertEquals(Arrays.asList("Rynek", "Dworzec"), stopNames(map.extraData.stops));
    }

    @Test
    public void noTripWhereTheLineDoesNotRunThatDay() throws Exception {
        TransitDataModel model = download();
        // Line 2 has no Sunday rides; the model itself stays on a working day.
        assertTrue(search(model, new int[]{ZWIRKI}, new int[]{0}, DWORZEC, true, ConstJ.DNI.NIE, 2, 120).isEmpty());
        assertEquals(1, ((Listener) model.listener).searchesDone);
    }

    @Test
    public void tripsAreSortedByArrivalFromTheSearchTime() throws Exception {
        TransitDataModel model = download();
        // Found in this order: Zajezdnia direct (13:30), Ćmielowska via Rynek (7:02), Cmentarz via
        // Rynek leaving at the search minute, 6:00.
        List<HistoryEntry> trips = search(model, new int[]{ZAJEZDNIA, CMIELOWSKA, CMENTARZ}, new int[]{120, 5, 0},
                DWORZEC, true, ConstJ.DNI.WTO, 2, 120);

        List<String> order = new ArrayList<>();
        for (HistoryEntry trip : trips) {
            order.add(model.stops.get(trip.startIndex).name + " " + trip.getStartTime() + "-" + trip.getEndTime());
        }
        assertEquals(Arrays.asList("Cmentarz 6:00-6:44", "Ćmielowska 7:02-7:44", "Zajezdnia 13:30-13:44"), order);
    }
}
