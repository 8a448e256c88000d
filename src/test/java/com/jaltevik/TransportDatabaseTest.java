/*
 * Tests TransportDatabase directly on Robolectric's SQLite, each test starting from a new
 * singleton. It covers city rows, a line import, favourites, groups, addresses, widgets, messages,
 * and an upgrade from an old schema. The cursor helpers read what they need and always close the
 * cursor. addCity writes city rows through execute. importLine runs one import in the order
 * beginImport, saveLine, replaceStopDictionary, endTransactionSafely.
 */
package com.jaltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltevik.trcommon.UtilsCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransportDatabaseTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Without clearing the singleton, getInstance could return the database object of an
        // earlier test.
        TransportDatabase.instance = null;
    }

    private static int count(Cursor c) {
        // The row count is read before the cursor is closed; callers pass cursors they no longer
        // need.
        int n = c.getCount();
        c.close();
        return n;
    }

    private static List<String> column(Cursor c, int col) {
        List<String> res = new ArrayList<>();
        while (c.moveToNext()) {
            res.add(c.getString(col));
        }
        c.close();
        return res;
    }

    /** The city-list rows as ActualizationInfoTask stores them: strings, with a 10-digit version. */
    private static void addCity(TransportDatabase db, String id, String code, String name, String gps, String dbVersion) {
        // Every value is bound as a string, numbers included. INSERT OR REPLACE on _id means a
        // second call with the same id overwrites the row.
        db.execute("INSERT OR REPLACE INTO miasto (_id, nazwa, kod, available, gps, wspx, wspy, dbversion) values (?,?,?,?,?,?,?,?)",
                new String[]{id, name, code, "2301011200", gps, "21012345", "52229675", dbVersion});
    }

    private static void importLine(TransportDatabase tdb, int city) {
        SQLiteDatabase db = tdb.beginImport();
        ArrayList<UtilsCommon.TimestampFlag> stops = new ArrayList<>();
        // The line has two stops, stop 1 and then stop 0, and only the second has its flag set.
        stops.add(new UtilsCommon.TimestampFlag(1, false));
        stops.add(new UtilsCommon.TimestampFlag(0, true));
        tdb.saveLine(db, city, "7", "7a.txt", "Dworzec", "Rynek", "", stops);
        // The dictionary is passed as Rynek then Dworzec; the test below reads it back as Dworzec
        // then Rynek.
        tdb.replaceStopDictionary(db, city, new ArrayList<>(Arrays.asList("Rynek", "Dworzec")));
        tdb.endTransactionSafely(db);
    }

    @Test
    public void citiesFromTheListAreReadBack() {
        TransportDatabase db = TransportDatabase.getInstance(ctx);
        addCity(db, "1", "TRA", "Testowo A", "2", "0");
        addCity(db, "3", "TRB", "Testowo B", "3", "1");

        assertEquals("Testowo A", db.getCityName(1));
        assertEquals("TRB", db.getCityCode(3));
        // Unknown city 42 gives "???" as its name and no GPS coverage.
        assertEquals("???", db.getCityName(42));
        // The available value 2301011200 stored by addCity reads back as 01.01.2023.
        assertEquals("01.01.2023", db.getAvailableDate(1));
        assertEquals(UtilsCommon.WSP_COVERAGE.WSP_2BTWN685, db.getGpsCoverage(1));
        assertEquals(UtilsCommon.WSP_COVERAGE.WSP_0NONE, db.getGpsCoverage(42));
        // City 1 was added with dbversion "0" and is not enabled; city 3, added with "1", is.
        assertFalse(JaltevikApp.isEnabledFor(ctx, 1));
        assertTrue(JaltevikApp.isEnabledFor(ctx, 3));
        assertTrue(db.isInitDone(3));
        assertFalse(db.isInitDone(1));
        // setInitDone changes what isInitDone reports for city 1.
        db.setInitDone(1, true);
        assertTrue(db.isInitDone(1));
    }

    @Test
    public void importedLineIsFoundByTheModelQueries() {
        TransportDatabase db = TransportDatabase.getInstance(ctx);
        importLine(db, 1);

        Cursor lines = db.queryLines(new String[]{"1"});
        assertTrue(lines.moveToFirst());
        assertEquals("7", lines.getString(0));
        assertEquals("7a.txt", lines.getString(3));
        // Column 4 is 0 here, and becomes 1 once a favlinia row keyed "7DworzecRynek" (line name,
        // from and to joined) exists for the city.
        assertEquals(0, lines.getInt(4));
        lines.close();
        assertEquals(Arrays.asList("Dworzec", "Rynek"), column(db.queryStopDictionary(new String[]{"1"}), 0));

        Cursor times = db.queryStopTimes(new String[]{"1", "0"});
        assertTrue(times.moveToFirst());
        assertEquals(1, times.getInt(3));
        assertEquals(1, times.getInt(4));
        times.close();

        db.execute("INSERT INTO favlinia VALUES (null, ?, ?)", new String[]{"7DworzecRynek", "1"});
        Cursor fav = db.queryLines(new String[]{"1"});
        fav.moveToFirst();
        assertEquals(1, fav.getInt(4));
        fav.close();

        // deleteCityData removes both the lines and the stop dictionary of city 1.
        db.deleteCityData(1);
        assertEquals(0, count(db.queryLines(new String[]{"1"})));
        assertEquals(0, count(db.queryStopDictionary(new String[]{"1"})));
    }

    @Test
    public void permanentIdFavouritesMatchWhetherBoundAsTextOrNumber() {
        TransportDatabase db = TransportDatabase.getInstance(ctx);
        // One id is written as an SQL integer literal and the other is bound as the string "6".
        // The IN query with string arguments finds both, and the deletes with string arguments
        // remove both.
        db.getWritableDatabase().execSQL("INSERT INTO favprzystanekv2 VALUES (5, 1)");
        db.execute("INSERT INTO favprzystanekv2(wiecznyid, id_miasto) VALUES(?, ?)", new String[]{"6", "1"});
        assertEquals(2, count(db.rawQuery("SELECT 1 FROM favprzystanekv2 WHERE wiecznyid IN (?, ?)", new String[]{"5", "6"})));

        db.execute("DELETE FROM favprzystanekv2 WHERE wiecznyid=? AND id_miasto=? ", new String[]{"5", "1"});
        db.execute("DELETE FROM favprzystanekv2 WHERE wiecznyid=? AND id_miasto=? ", new String[]{"6", "1"});
        assertEquals(0, count(db.rawQuery("SELECT 1 FROM favprzystanekv2", null)));
    }

    @Test
    public void groupsAddressesAndWidgetRows() {
        TransportDatabase db = TransportDatabase.getInstance(ctx);
        int group = db.insertGroup("Centrum", 1);
        // The element added by stop number goes into elementgrupyv2; the one added by name is
        // checked later through the union of both element tables.
        db.insertGroupElementV2(12, group, 3);
        db.insertGroupElement("Rynek", group, 2);
        assertEquals(1, db.countGroupsByName("Centrum", 1));
        db.renameGroup("Rynek i okolice", group);
        // After the rename, no group of city 1 is called Centrum.
        assertEquals(0, db.countGroupsByName("Centrum", 1));
        Cursor el = db.rawQuery("SELECT idprzystanku, minuty FROM elementgrupyv2 WHERE id_grupa=?", new String[]{String.valueOf(group)});
        assertTrue(el.moveToFirst());
        assertEquals(12, el.getInt(0));
        assertEquals(3, el.getInt(1));
        el.close();
        // Deleting the group removes its elements from both element tables.
        db.deleteGroup(group);
        assertEquals(0, count(db.rawQuery("SELECT 1 FROM elementgrupy UNION ALL SELECT 1 FROM elementgrupyv2", null)));

        for (int i = 0; i < 12; i++) {
            db.addAddress(1, "Ulica " + i, "Testowo");
        }
        // Twelve addresses and then Ulica 11 again leave 10 rows. Ulica 11 appears once and comes
        // first by nr, ahead of Ulica 10.
        db.addAddress(1, "Ulica 11", "Testowo");
        assertEquals(Arrays.asList("Ulica 11", "Ulica 10"),
                column(db.rawQuery("SELECT adres FROM adresy WHERE id_miasto=1 ORDER BY nr LIMIT 2", null), 0));
        assertEquals(10, count(db.rawQuery("SELECT 1 FROM adresy WHERE id_miasto=1", null)));

        importLine(db, 1);
        assertTrue(db.saveWidget(new DepartureInfo(8, 1, "5:10", "6:10", "7:10", "", "7a.txt", "7", "Rynek", "Dworzec", -1, -1), true));
        // Saving widget 8 a second time keeps one row for it, with the later times such as 5:20.
        assertTrue(db.saveWidget(new DepartureInfo(8, 1, "5:20", "6:20", "7:20", "", "7a.txt", "7", "Rynek", "Dworzec", -1, -1), true));
        // Widget 9 points at gone.txt, a file that no imported line uses.
        assertTrue(db.saveWidget(new DepartureInfo(9, 1, "", "", "", "", "gone.txt", "9", "Rynek", "Dworzec", -1, -1), false));
        ArrayList<DepartureInfo> rows = db.getWidgets(1);
        assertEquals(2, rows.size());
        assertEquals("5:20", rows.get(0).getWeekdayLine());
        db.setInitDone(1, true);
        // Once the city's init is done, only widget 8 is returned, as the deleteWidget(8) below
        // leaving none shows.
        assertEquals(1, db.getWidgets(1).size());
        db.deleteWidget(8);
        assertEquals(0, db.getWidgets(1).size());
    }

    @Test
    public void messagesAreKeptOnceAndMarkedRead() {
        TransportDatabase db = TransportDatabase.getInstance(ctx);
        String sql = "INSERT OR IGNORE INTO komunikaty (_id, id_miasto, abonament, przeczytano, tytul, tekst) VALUES (?, ?, ?, ?, ?, ?)";
        db.execute(sql, new String[]{"1", "0", "0", "0", "Witamy", "Komunikat"});
        // The same _id again, so INSERT OR IGNORE skips this row and the first title stays.
        db.execute(sql, new String[]{"1", "0", "0", "0", "Inny", "Inny"});
        db.execute("UPDATE komunikaty SET przeczytano=1 WHERE _id=?", new String[]{"1"});
        Cursor c = db.rawQuery("SELECT tytul, przeczytano FROM komunikaty", null);
        assertTrue(c.moveToFirst());
        assertEquals("Witamy", c.getString(0));
        assertEquals(1, c.getInt(1));
        assertEquals(1, c.getCount());
        c.close();
    }

    /** A database left by version 19 of the app. */
    private static class Version19 extends SQLiteOpenHelper {
        Version19(Context ctx) {
            // Creates a database named "db" at version 19; onUpgrade is empty because this helper
            // only ever creates that version.
            super(ctx, "db", null, 19);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE miasto (_id INTEGER PRIMARY KEY, nazwa TEXT, available INTEGER, initdone INTEGER)");
            db.execSQL("CREATE TABLE linia (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_miasto INTEGER, nazwalinii TEXT, skad TEXT, dokad TEXT, nazwapliku TEXT, adnotacja TEXT)");
            db.execSQL("CREATE TABLE slownikprzystankow (nr INTEGER, nazwa TEXT, id_miasto INTEGER)");
            db.execSQL("CREATE TABLE przystanek (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_linia INTEGER, nrprzystanku INTEGER, kolejnosc INTEGER)");
            db.execSQL("CREATE TABLE favprzystanek (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT, id_miasto INTEGER)");
            db.execSQL("CREATE TABLE favlinia (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwalinii TEXT, id_miasto INTEGER)");
            db.execSQL("CREATE TABLE preferences (key TEXT PRIMARY KEY, value TEXT)");
            // initdone is stored as 1 here, yet after the upgrade isInitDone reports false.
            db.execSQL("INSERT INTO miasto VALUES (1, 'Testowo A', 1012011200, 1)");
            db.execSQL("INSERT INTO linia VALUES (1, 1, '7', 'Dworzec', 'Rynek', '7a.txt', '')");
            db.execSQL("INSERT INTO przystanek VALUES (1, 1, 0, 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Test
    public void upgradeFromAnOldVersionGivesTheCurrentSchema() {
        // Opening and closing the helper writes the version 19 database first; getInstance then
        // opens that same data, which now has the current schema.
        new Version19(ctx).getWritableDatabase().close();
        TransportDatabase db = TransportDatabase.getInstance(ctx);

        assertEquals("Testowo A", db.getCityName(1));
        // The name survives the upgrade; the old miasto table had no code column, and the code now
        // reads as "???".
        assertEquals("???", db.getCityCode(1));
        assertFalse(db.isInitDone(1));
        assertEquals(29, db.getMarketVersion());
        Cursor times = db.queryStopTimes(new String[]{"1", "0"});
        assertTrue(times.moveToFirst());
        assertEquals(0, times.getInt(4));
        times.close();

        // The newer tables work on the upgraded database: an import for city 2, favliniav2, group
        // elements by number, addresses and widgets.
        importLine(db, 2);
        assertEquals(2, count(db.queryStopDictionary(new String[]{"2"})));
        db.execute("INSERT INTO favliniav2 VALUES(?, ?)", new String[]{"4", "1"});
        db.insertGroupElementV2(4, db.insertGroup("G", 1), 1);
        db.addAddress(1, "Ulica", "Testowo");
        assertTrue(db.saveWidget(new DepartureInfo(1, 1, "", "", "", "", "7a.txt", "7", "Rynek", "Dworzec", 2, 3), false));
        // The last two DepartureInfo arguments were 2 and 3, and the stored widget reads 3 back as
        // its stop id.
        assertEquals(3, db.getWidgets(1).get(0).getStopId());
    }
}
