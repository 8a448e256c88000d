/*
 * Tests FavoritesListModel against a city fetched from a local data server through SampleTr2City.
 * Each test first downloads and unpacks the archive, then opens a model on the unpacked tr2 file
 * and checks what it reports. Each test gets a fresh SampleTr2City, which resets the database
 * singleton and starts its own server, and tearDown stops that server. Models opened later on the
 * same city share its database, which lets the persistence test check that favourites written by
 * one model are read by the next. The last test damages the file and the archive to drive the load
 * and extract failure paths.
 */
package com.jaltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The TR2 model of the sample city, downloaded and unpacked as MainActivity and FileDownloadTask do. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesListModelTest {
    private static final int CITY = SampleTr2City.CITY;
    private SampleTr2City city;
    private TransportDatabase db;
    private File tr2;

    @Before
    public void setUp() throws Exception {
        city = new SampleTr2City();
        db = city.db;
        tr2 = city.tr2;
    }

    @After
    public void tearDown() {
        city.server.stop();
    }

    /**
     * Keeps the list order, so assertions can compare orderings as plain string lists.
     */
    private static List<String> names(List<LineFinder> stops) {
        List<String> names = new ArrayList<>();
        for (LineFinder stop : stops) {
            names.add(stop.getName());
        }
        return names;
    }

    @Test
    public void downloadedCityIsUnpackedAndLoads() throws Exception {
        city.download();
        FavoritesListModel model = city.open();

        // reloadData returns the data version as text, the same value getDataVersion gives as a
        // long; the truncated-file test shows it returning null when the load fails.
        assertEquals("2101201200", model.reloadData());
        assertEquals(2101201200L, model.getDataVersion());
        String[] info = model.getZipInfo();
        assertEquals("15.01.21", info[1]);
        assertEquals("Miejski Zakład Komunikacji Dębowo (dane przykładowe)", info[3]);
        assertEquals("210120_1200", info[6]);
        // Accented initials sort next to their base letters (Ćwiartki before Dworzec, Śluza after
        // Szpital), not after Z as a plain character comparison would put them.
        assertEquals(Arrays.asList("Ćwiartki", "Dworzec", "Leśna", "Łąkowa", "Park", "Rynek", "Szpital", "Śluza",
                "Uniwersytet", "Zajezdnia"), names(model.getDisplayedStops()));
        assertEquals(8, model.getLineCount());
        assertEquals("2", model.getLineName(2));
        assertEquals("Zajezdnia", model.getLineRoute(0));
        // Nine of the ten listed stops count as located.
        assertEquals(9, model.getLocatedStopCount());

        Location nearPark = new Location("gps");
        nearPark.setLatitude(51.7713);
        nearPark.setLongitude(19.4920);
        // A location fix reorders the list: Park moves to the front and Śluza to the tenth place.
        model.updateLocation(nearPark);
        assertEquals("Park", model.getDisplayedStops().get(0).getName());
        assertEquals("Śluza", model.getDisplayedStops().get(9).getName());
    }

    @Test
    public void linesAndStopsFollowTheirFilters() throws Exception {
        city.download();
        FavoritesListModel model = city.open();
        // Fixes the minute (7 * 60 = 7:00) and the day type that the departure summary below is
        // computed for.
        model.setTimeAndDayType(7 * 60, ConstJ.DNI.PON);

        // The stop filter ignores case and diacritics: "lak" matches Łąkowa and "ŚL" matches
        // Śluza.
        model.setStopFilter("lak");
        assertEquals(Collections.singletonList("Łąkowa"), names(model.getDisplayedStops()));
        model.setStopFilter("ŚL");
        assertEquals(Collections.singletonList("Śluza"), names(model.getDisplayedStops()));
        model.setLineFilter("zajezdnia");
        assertEquals(2, model.getLineCount());
        // The rows of a filtered list describe the lines shown, not the first ones loaded.
        model.setLineFilter("3");
        assertEquals(2, model.getLineCount());
        assertEquals("Linia 3, przystanek Łąkowa, odjazdy: 7:28 8:28 12:28", model.getDepartureSummary(0, 1));
        assertTrue(model.getLineDescription(1).endsWith("Uniwersytet: 7:42 13:42 17:42\n"));
        // A blank filter counts as no filter and brings back all eight lines.
        model.setLineFilter(" ");
        assertEquals(8, model.getLineCount());
    }

    @Test
    public void aStopsNextDeparturesAtAMinuteAndDayType() throws Exception {
        city.download();
        FavoritesListModel model = city.open();
        // getStopDescription takes the stop's index in the displayed list, so the index is looked
        // up by name.
        int rynek = names(model.getDisplayedStops()).indexOf("Rynek");

        model.setTimeAndDayType(7 * 60, ConstJ.DNI.WTO);
        // After 7:00 each line gets a few following departures; the s suffix marks a course that
        // the stop legend describes.
        assertEquals("Przystanek Rynek, dzień roboczy, godzina 7:00\nLinia 1: 7:04 7:34s 8:04\nLinia 2: 7:10 8:10 12:10\n"
                + "Linia 1: 7:38 8:14s 13:38\nLinia 2: 7:59 13:59 17:59\n", model.getStopDescription(rynek));
        model.setTimeAndDayType(9 * 60, ConstJ.DNI.SOB);
        // A row holding a single time keeps a trailing space, which the expected text pins down.
        assertEquals("Przystanek Rynek, sobota, godzina 9:00\nLinia 1: 10:04 13:04 16:04\nLinia 2: 10:10 13:10\n"
                + "Linia 1: 13:53 \nLinia 2: 14:59 \n", model.getStopDescription(rynek));

        // Without side routes the limited courses are left out.
        model.setSideRoutes(false);
        model.setTimeAndDayType(7 * 60, ConstJ.DNI.PON);
        assertTrue(model.getStopDescription(rynek).contains("Linia 1: 7:04 8:04 12:04\n"));
    }

    @Test
    public void aLinesTimetableAtAStopWithItsLegend() throws Exception {
        city.download();
        FavoritesListModel model = city.open();

        assertEquals("Szpital", model.getStopName(0, 2));
        assertEquals("5:08 6:08 7:08 7:38s 8:08 12:08 16:08 22:08", model.getDepartureText(0, 2, ConstJ.DNI.PIA));
        assertEquals("s - kurs skrócony: tylko Dworzec - Szpital", model.getStopLegend(0, 2));
        assertEquals("5:12 6:12 7:12 8:12 12:12 16:12 22:12", model.getDepartureText(0, 3, ConstJ.DNI.PON));
        // A stop without marked courses gives an empty legend rather than null.
        assertEquals("", model.getStopLegend(0, 3));
        assertEquals("9:08 15:08", model.getDepartureText(0, 2, ConstJ.DNI.NIE));
        // A line with no courses on that day type gives an empty string.
        assertEquals("", model.getDepartureText(6, 0, ConstJ.DNI.NIE));
    }

    @Test
    public void favouriteLineAndStopTogglesPersist() throws Exception {
        city.download();
        FavoritesListModel model = city.open();
        int lakowa = names(model.getDisplayedStops()).indexOf("Łąkowa");
        // The toggles write through the listener into the shared database, where a second model
        // opened on the same city reads them back.
        model.toggleLineFavorite(1);
        model.toggleVisibleStop(lakowa);

        FavoritesListModel again = city.open();
        // refreshAll runs before the favourite queries, so the new model reads what the first one
        // stored.
        again.refreshAll();
        assertTrue(again.isLineFavorite(1));
        assertFalse(again.isLineFavorite(0));
        assertEquals("Zajezdnia", again.getFavoriteLineInfo(0).from);
        assertTrue(again.isStopFavorite(lakowa));
        assertEquals("Łąkowa", again.getFavoriteStopName(0));

        // Toggling both again removes them, so a third model finds no favourites.
        again.toggleVisibleStop(lakowa);
        again.toggleLineFavorite(1);
        FavoritesListModel third = city.open();
        third.refreshAll();
        assertEquals(0, third.favoriteStopCount());
        assertEquals(0, third.getFavoriteLineCount());
    }

    @Test
    public void groupsLoadTheStopsTheCityKnows() throws Exception {
        city.download();
        FavoritesListModel model = city.open();
        // The group rows are written straight to the database after the model is opened, so
        // loadGroups must run before the model sees them.
        int group = db.insertGroup("Centrum", CITY);
        db.insertGroupElementV2(102, group, 0);
        // Stop id 999 is not in the city, so loading drops it together with its minute value 3,
        // leaving ids 102 and 103 with minutes 0 and 5.
        db.insertGroupElementV2(999, group, 3);
        db.insertGroupElementV2(103, group, 5);

        model.loadGroups();
        assertEquals(1, model.getGroupCount());
        assertEquals("Centrum", model.getGroupName(0));
        StopGroup loaded = model.findGroupById(group);
        assertEquals(Arrays.asList(102, 103), loaded.stopIds);
        assertEquals(Arrays.asList(0, 5), loaded.stopMinutes);
        // Entry 1 of the loaded group is stop 103, whose name is Szpital.
        assertEquals("Szpital", loaded.getStopName(1));
    }

    @Test
    public void truncatedOrUnreadableFilesTakeTheirErrorPaths() throws Exception {
        city.download();
        byte[] whole = Files.readAllBytes(tr2.toPath());
        // Dropping the last byte leaves a file the model cannot load: reloadData returns null and
        // no stops or lines are counted.
        Files.write(tr2.toPath(), Arrays.copyOf(whole, whole.length - 1));
        FavoritesListModel model = city.open();
        assertNull(model.reloadData());
        assertEquals(0, model.getVisibleStopCount());
        assertEquals(0, model.getLineTotal());

        File notZip = new File(UtilsCommon.dataDir(city.ctx) + CITY + ".zip");
        // A body that is not an archive, such as an error page saved under the archive's name,
        // makes extract return null instead of a file name.
        Files.write(notZip.toPath(), "<html>Not found</html>".getBytes("UTF-8"));
        assertNull(new ZipExtractor(notZip, notZip.getParentFile()).extract());
    }
}
