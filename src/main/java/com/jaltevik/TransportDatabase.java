/*
 * Stores the transit timetable data in one SQLite file: cities in miasto, lines in linia, each
 * line's stop sequence in przystanek, a per-city stop-name dictionary in slownikprzystankow, and
 * groups, favourites, addresses and widget rows alongside. Callers share one helper through
 * getInstance. onCreate builds the current schema in one pass, and onUpgrade carries older files
 * forward block by block. A bulk import runs in order: beginImport opens a transaction and
 * compiles the shared statements, saveLine and replaceStopDictionary reuse them on that handle,
 * and endTransactionSafely commits. Query methods hand back open cursors, while the single-value
 * lookups close their own.
 */
package com.jaltevik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.jaltevik.trcommon.UtilsCommon;

import java.util.ArrayList;

public class TransportDatabase extends SQLiteOpenHelper implements DatabaseHelper
{
    public final static String LOG_TAG = TransportDatabase.class.getSimpleName() + "->";
    /**
     * Compiled by beginImport against the handle it returns and reused by saveLine and
     * replaceStopDictionary; they stay null until beginImport has run.
     */
    public SQLiteStatement stopInsertStatement;
    public SQLiteStatement lineInsertStatement;
    public SQLiteStatement stopLinkStatement;
    public SQLiteStatement stopDictionaryStatement;

    /**
     * Shared helper set lazily by getInstance; the Context of the first call is the one kept.
     */
    public static TransportDatabase instance = null;
    public TransportDatabase(Context context) {
        // Opens the file named "db" with the default cursor factory at schema version 35.
        // SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
        // lower.
        super(context, "db", null, 35);
    }
    /**
     * Synchronized so that two threads making the first call at once still create only one helper;
     * later Context arguments are ignored.
     */
    public static synchronized TransportDatabase getInstance(Context context)
    {
        if (instance == null)
            instance = new TransportDatabase(context);
        return instance;
    }


    public void insertGroupElementV2(Integer firstStopId, int groupId, int timeDiffInMins)
    {
        // The values are positional in elementgrupyv2's column order (_id, idprzystanku, minuty,
        // id_grupa), so the minutes value comes before the group id even though the parameters are
        // ordered the other way.
        String params[] = {firstStopId.toString(), String.valueOf(timeDiffInMins), String.valueOf(groupId)};
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT INTO elementgrupyv2 VALUES (null, ?, ?, ?)", params);
    }

    public void insertGroupElement(String firstStopName, int groupId, int timeDiffInMins)
    {
        // Same positional order as the v2 table, but the row is keyed by stop name in
        // nazwaprzystanku rather than by a stop id.
        String params[] = {firstStopName, String.valueOf(timeDiffInMins), String.valueOf(groupId)};
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT INTO elementgrupy VALUES (null, ?, ?, ?)", params);
    }

    public int insertGroup(String name, int cityId)
    {
      SQLiteDatabase db = getWritableDatabase();

      ContentValues cv = new ContentValues();
      cv.put("nazwagrupy", name);
      cv.put("id_miasto", cityId);
      // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that value
      // is narrowed to int.
      return (int) db.insert("grupa", null, cv);
    }

  /**
   * Ends the transaction opened by beginImport, always marking it successful first, so everything
   * written since then is committed rather than rolled back.
   */
  public void endTransactionSafely(SQLiteDatabase db)
  {
    // commits only when a transaction is actually open
    if (db.isOpen() && db.inTransaction())
    {
      db.setTransactionSuccessful();
      db.endTransaction();
    }
  }

  public String getAvailableDate(int cityId)
    {
        String availableDate = null;
        // The city id is bound as a string argument; with no matching row, availableDate stays
        // null and null is returned.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT available FROM miasto WHERE _id = ?", new String[] {String.valueOf(cityId)});
        // available is read as a long, so leading zeros are lost. The reformat below reads its
        // first six digits.
        if (cursor.moveToFirst()) availableDate = String.valueOf(cursor.getLong(0));
        cursor.close();

        if (null != availableDate)
        {
            // stored as yyMMdd, shown as dd.MM.20yy
            try
            {
                // Rearranges yyMMdd into dd.MM.20yy, for example 240315 gives "15" + "." + "03" +
                // "." + "2024". The test row inserted by onCreate stores 9999, which has only four
                // digits, so substring(4, 6) throws and "9999" is returned unchanged.
                availableDate = availableDate.substring(4, 6) + "." +
                                availableDate.subSequence(2, 4) + "." +
                                "20" + availableDate.substring(0, 2);
            }
            catch (Exception e)
            {
                // keep the raw value
            }
        }

        return availableDate;
    }
    /**
     * A miasto row with dbversion=1 counts as initialised without consulting initdone; otherwise
     * the answer is whether initdone holds a row for this id.
     */
    public boolean isInitDone(int miasto)
    {
        if (hasDbVersion1(miasto))
            return true;

        String[] selArg = new String[1];
        selArg[0] = String.valueOf(miasto);

        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM initdone WHERE _id=?", selArg);
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) return true;
            return false;
    }
    public UtilsCommon.WSP_COVERAGE getGpsCoverage(int miasto)
    {
        // The test city id returns a fixed coverage without touching the database.
        if (9999 == miasto) return UtilsCommon.WSP_COVERAGE.WSP_3MORE85;

        String[] selArg = new String[1];
        selArg[0] = String.valueOf(miasto);
        Cursor cursor = getReadableDatabase().rawQuery("SELECT gps FROM miasto WHERE _id=?", selArg);
        if (cursor.moveToFirst())
        {
            int res = cursor.getInt(0);
            cursor.close();
            // The stored gps integer is used as an ordinal into WSP_COVERAGE, so the numbers
            // written to that column must follow the enum's declaration order.
            return UtilsCommon.WSP_COVERAGE.values()[res];
        }
        else
        {
            cursor.close();
            return UtilsCommon.WSP_COVERAGE.WSP_0NONE;
        }
    }
    public int getMarketVersion()
    {
        // key is the primary key of preferences, so the query yields at most one row; with no row
        // the result stays 0.
        Cursor c = getReadableDatabase().rawQuery("SELECT value FROM preferences where key='marketversion'", new String[] {});
        int res = 0;
        int count = c.getCount();
        if (1 == count)
            if (c.moveToFirst()) res = c.getInt(0);
        c.close();
        return res;
    }

    public String getCityName(int miasto)
    {
        if (miasto == 9999)
            return "test";

        // "???" is what callers get for an unknown id; the test id short-circuits to "test".
        String miastoName = "???";
        Cursor cursor = getReadableDatabase().rawQuery("SELECT nazwa FROM miasto WHERE _id=?", new String[] {String.valueOf(miasto)});
        int count = cursor.getCount();
        if (count > 0)
        {
            if (cursor.moveToFirst())
            {
                miastoName = cursor.getString(0);
            }
        }
        cursor.close();
        return miastoName;
    }
    public String getCityCode(int miasto)
    {
        if (9999 == miasto)
            return "test";

        // An unknown id gives an empty string; rows carried over by the version-32 upgrade hold
        // '???' here until rewritten.
        String kod = "";
        Cursor cursor = getReadableDatabase().rawQuery("SELECT kod FROM miasto WHERE _id=?", new String[] {String.valueOf(miasto)});
        int count = cursor.getCount();
        if (count > 0)
        {
            if (cursor.moveToFirst())
            {
                kod = cursor.getString(0);
            }
        }
        cursor.close();
        return kod;
    }

    @Override
    public void deleteCityData(int cityId)
    {
        // przystanek rows are found through linia.id_miasto, so they must be deleted before the
        // city's linia rows; in the reverse order the subquery would find nothing and the stops
        // would remain.
        String del1 = "delete from przystanek where id_linia in (select _id from linia l where l.id_miasto=" + cityId + " )";
        String del2 = "delete from linia where id_miasto=" + cityId;
        String del3 = "delete from slownikprzystankow where id_miasto=" + cityId;

        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(del1);
        db.execSQL(del2);
        db.execSQL(del3);
    }

    @Override
    public Cursor queryStopDictionary(String []selectionArgs)
    {
        SQLiteDatabase db = getReadableDatabase();

        // selectionArgs must hold exactly one value, the city id. fav counts favprzystanek rows
        // with the same name and city, so any value above zero marks the stop as a favourite. Rows
        // come back sorted by name.
        String query = "SELECT sp.nazwa as nazwa, sp.nr as nr, ";
        query += "(select count(1) from favprzystanek fp where (sp.nazwa=fp.nazwa AND sp.id_miasto=fp.id_miasto)) as fav ";
        query += "FROM slownikprzystankow sp where sp.id_miasto = ? ORDER BY sp.nazwa";

        return db.rawQuery(query, selectionArgs);
    }

    public boolean hasDbVersion1(int miasto)
    {
        String[] args = {String.valueOf(miasto)};
        // _id is the primary key of miasto, so the count is 0 or 1.
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM miasto WHERE _id=? AND dbversion=1", args);
        boolean res = c.getCount() == 1;
        c.close();
        return res;
    }
    @Override
    public Cursor queryStopTimes(String []selectionArgs)
    {
        // Takes two arguments, the city id and then the stop number, and returns one row for each
        // line that passes that stop, with kolejnosc giving the stop's position in that line.
        String query = "SELECT nazwalinii, dokad, nazwapliku, kolejnosc, nazadanie FROM linia, przystanek ";
        query += "WHERE przystanek.id_linia=linia._id AND id_miasto=? AND nrprzystanku=? ";
        query += "ORDER BY kolejnosc";

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(query, selectionArgs);
    }
    public void setInitDone(int miasto, boolean initDone)
    {
        Log.d(LOG_TAG, "setInitDone miasto=" + miasto + " initDone=" + initDone);

        SQLiteDatabase db = getWritableDatabase();
        String[] selArg = new String[1];
        selArg[0] = String.valueOf(miasto);
        if (initDone)
        {
            // OR IGNORE keeps a single row when the flag is set again for a city that already has
            // one.
            db.execSQL("INSERT OR IGNORE INTO initdone values (?)", selArg);
        }
        else
            db.execSQL("DELETE FROM initdone WHERE _id = ?", selArg);

        // Runs whether the flag is set or cleared: it deletes this city's widgety rows whose
        // plikLinii no longer matches the nazwapliku of any linia row for the same city.
        String query = "DELETE FROM widgety where widgety.id_miasto = ? AND NOT EXISTS ";
        query += "(SELECT 1 FROM linia l WHERE l.id_miasto = widgety.id_miasto AND l.nazwapliku = widgety.plikLinii)";
        db.execSQL(query, selArg);
    }
    public int countGroupsByName(String groupName, int cityId)
    {
        SQLiteDatabase db = getReadableDatabase();

        String params[] = {groupName, String.valueOf(cityId)};
        // Returns 0 when no group in that city already has this exact name.
        Cursor cursor = db.rawQuery("SELECT * FROM grupa WHERE nazwagrupy=? AND id_miasto = ?", params);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    public void renameGroup(String groupName, int groupId)
    {
        SQLiteDatabase db = getWritableDatabase();
        String params[] = {groupName, String.valueOf(groupId)};
        db.execSQL("UPDATE grupa SET nazwagrupy = ? WHERE _id=?", params);
    }
    public void deleteGroupElements(int groupId)
    {
        String params[] = {String.valueOf(groupId)};
        SQLiteDatabase db = getWritableDatabase();
        // Clears elements from both the name-keyed and the id-keyed tables but leaves the grupa
        // row, so the group can be refilled under the same id.
        db.execSQL("DELETE FROM elementgrupy WHERE id_grupa = ? ", params);
        db.execSQL("DELETE FROM elementgrupyv2 WHERE id_grupa = ? ", params);
    }

    public void deleteGroup(int groupId)
    {
        String params[] = {String.valueOf(groupId)};
        SQLiteDatabase db = getWritableDatabase();
        // Elements are removed before the grupa row itself, so no element row is left pointing at
        // a deleted group.
        db.execSQL("DELETE FROM elementgrupy WHERE id_grupa = ? ", params);
        db.execSQL("DELETE FROM elementgrupyv2 WHERE id_grupa = ? ", params);
        db.execSQL("DELETE FROM grupa WHERE _id = ? ", params);
    }

    @Override
    public void execute(String query, String[] params)
    {
        SQLiteDatabase db = getWritableDatabase();
        // params are bound positionally to the ? markers in query.
        db.execSQL(query, params);
    }

    @Override
    public Cursor queryLines(String []selectionArgs)
    {
        SQLiteDatabase db = getReadableDatabase();
        // A favourite line is matched by nazwalinii, skad and dokad joined with no separator, for
        // example "12", "Rynek", "Dworzec" must equal "12RynekDworzec" in favlinia. The single
        // argument is the city id, and ordering by _id returns lines in the order they were
        // imported.
        String query = "SELECT nazwalinii, skad, dokad, nazwapliku, (select count(1) from favlinia f where f.nazwalinii=l.nazwalinii||l.skad||l.dokad ";
        query += "and l.id_miasto=f.id_miasto) as fav, adnotacja FROM linia l WHERE l.id_miasto=? ORDER BY l._id";
        return db.rawQuery(query, selectionArgs);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Builds the latest schema directly, which must match what the onUpgrade chain produces
        // for an older file; IF NOT EXISTS lets the statements run again without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS miasto (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT, kod TEXT, available INTEGER, gps INTEGER DEFAULT 0, wspx INTEGER DEFAULT 0, wspy INTEGER DEFAULT 0, dbversion INTEGER );");
        db.execSQL("CREATE TABLE IF NOT EXISTS linia (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_miasto INTEGER, nazwalinii TEXT, skad TEXT, dokad TEXT, nazwapliku TEXT, adnotacja TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS slownikprzystankow (nr INTEGER, nazwa TEXT, id_miasto INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS przystanek (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_linia INTEGER, nrprzystanku INTEGER, kolejnosc INTEGER, nazadanie INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS favprzystanek (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT, id_miasto INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS favlinia (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwalinii TEXT, id_miasto INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS preferences(key TEXT PRIMARY KEY, value TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS initdone(_id INTEGER PRIMARY KEY);");
        db.execSQL("CREATE TABLE IF NOT EXISTS grupa (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwagrupy TEXT, id_miasto INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS elementgrupy (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwaprzystanku TEXT, minuty INTEGER, id_grupa INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS elementgrupyv2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, idprzystanku INTEGER, minuty INTEGER, id_grupa INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS komunikaty (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_miasto INTEGER, abonament INTEGER, tytul TEXT, tekst TEXT, przeczytano INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS favtrasy (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_miasto INTEGER, rodzajskad TEXT, skad TEXT, rodzajdokad TEXT, dokad TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS widgety (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_widget INTEGER, id_miasto INTEGER, linijkaRob TEXT, linijkaSob TEXT, linijkaNie TEXT, przypisy TEXT, plikLinii TEXT, nazwaLinii TEXT, nazwaPrzystanku TEXT, kierunek TEXT, wiecznyidpatternu INTEGER, wiecznyidprzystanku INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS adresy (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_miasto INTEGER, adres TEXT, miasto TEXT, nr INTEGER);");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS [linia_id] ON [linia] ([_id]);");
        db.execSQL("CREATE INDEX IF NOT EXISTS [linia_id_miasto] ON [linia] ([id_miasto]);");
        db.execSQL("CREATE INDEX IF NOT EXISTS [przystanek_id_linia] ON [przystanek] ([id_linia]);");
        db.execSQL("CREATE INDEX IF NOT EXISTS [przystanek_kolejnosc] ON [przystanek] ([kolejnosc]);");
        db.execSQL("CREATE INDEX IF NOT EXISTS [przystanek_linia_nrprzystanku] ON [przystanek] ([nrprzystanku], [id_linia]); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS favprzystanekv2 (wiecznyid INTEGER, id_miasto INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS favliniav2 (wiecznyid INTEGER, id_miasto INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS favtrasyv2 (id_miasto INTEGER, rodzajskad INTEGER, skad INTEGER, rodzajdokad INTEGER, dokad INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS subscriptions (_id INTEGER PRIMARY KEY, expire_date TEXT);");

        // Values follow miasto's column order: _id 9999, name, kod "TST", available 9999, gps,
        // wspx, wspy and dbversion all 0. Several getters answer for this id without reading the
        // row.
        db.execSQL("INSERT OR IGNORE INTO miasto VALUES (9999, \"Miasto testowe\", \"TST\", 9999, 0, 0, 0, 0);");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every block whose threshold exceeds oldVersion runs, in file order, so a version 18 file
        // passes through all of them. The order matters because later blocks rebuild tables that
        // earlier ones created.
        if (oldVersion <= 18)
        {
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS [linia_id] ON [linia] ([_id]);");
            db.execSQL("CREATE INDEX IF NOT EXISTS [przystanek_id_linia] ON [przystanek] ([id_linia]);");
            db.execSQL("CREATE INDEX IF NOT EXISTS [przystanek_kolejnosc] ON [przystanek] ([kolejnosc]);");
            db.execSQL("CREATE INDEX IF NOT EXISTS [linia_id_miasto] ON [linia] ([id_miasto]);");
            db.execSQL("CREATE INDEX IF NOT EXISTS [przystanek_linia_nrprzystanku] ON [przystanek] ([nrprzystanku], [id_linia]); ");
        }
        if (oldVersion < 20)
        {
            // Rebuilds follow the same pattern each time: rename the table to a temporary name,
            // create the new layout, copy the rows across, then drop the temporary table.
            db.execSQL("ALTER TABLE miasto RENAME TO miastoold;");
            db.execSQL("CREATE TABLE IF NOT EXISTS miasto (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT, available INTEGER, gps INTEGER DEFAULT 0, wspx INTEGER DEFAULT 0, wspy INTEGER DEFAULT 0 );");
            db.execSQL("INSERT INTO miasto (_id, nazwa, available) select _id, nazwa, available from miastoold;");
            db.execSQL("CREATE TABLE IF NOT EXISTS initdone(_id INTEGER PRIMARY KEY);");
            // The per-city flag column of the old miasto becomes a row in initdone for each city
            // whose flag was 1, before the old table is dropped.
            db.execSQL("INSERT OR IGNORE INTO initdone (_id) SELECT _id FROM miastoold WHERE initdone = 1;");
            db.execSQL("DROP TABLE miastoold;");
            db.execSQL("update miasto set gps=1 where _id in (1, 3, 5, 6, 7, 8, 23);");
            db.execSQL("DROP TABLE preferences;");
            db.execSQL("CREATE TABLE IF NOT EXISTS preferences(key TEXT PRIMARY KEY, value TEXT);");
            // preferences is dropped and recreated, so any other keys it held are lost; only
            // marketversion is written back.
            db.execSQL("INSERT OR REPLACE INTO preferences VALUES (\"marketversion\", 29);");
        }
        if (oldVersion < 21)
        {
            // These blocks only add tables, and IF NOT EXISTS makes them harmless when the table
            // is already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS grupa (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwagrupy TEXT, id_miasto INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS elementgrupy (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwaprzystanku TEXT, minuty INTEGER, id_grupa INTEGER);");
        }
        if (oldVersion < 22)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS komunikaty (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_miasto INTEGER, abonament INTEGER, tytul TEXT, tekst TEXT, przeczytano INTEGER DEFAULT 0);");
        }
        if (oldVersion < 23)
        {
            db.execSQL("ALTER TABLE przystanek RENAME TO przystanekold;");
            db.execSQL("CREATE TABLE IF NOT EXISTS przystanek (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_linia INTEGER, nrprzystanku INTEGER, kolejnosc INTEGER, nazadanie INTEGER);");
            // nazadanie is added, and every existing stop gets 0.
            db.execSQL("INSERT INTO przystanek (_id, id_linia, nrprzystanku, kolejnosc, nazadanie) select _id, id_linia, nrprzystanku, kolejnosc, 0 from przystanekold;");
            db.execSQL("DROP TABLE przystanekold;");
        }
        if (oldVersion < 24)
        {
            db.execSQL("CREATE INDEX IF NOT EXISTS [przystanek_id_linia] ON [przystanek] ([id_linia]);");
            db.execSQL("CREATE INDEX IF NOT EXISTS [przystanek_kolejnosc] ON [przystanek] ([kolejnosc]);");
            db.execSQL("CREATE INDEX IF NOT EXISTS [przystanek_linia_nrprzystanku] ON [przystanek] ([nrprzystanku], [id_linia]); ");
        }
        if (oldVersion < 25)
        {
            db.execSQL("ALTER TABLE miasto RENAME TO miastoold;");
            // Adds adnotacje; the rebuild at version 32 leaves it out again, matching the miasto
            // layout in onCreate.
            db.execSQL("CREATE TABLE IF NOT EXISTS miasto (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT, available INTEGER, gps INTEGER DEFAULT 0, adnotacje INTEGER DEFAULT 0, wspx INTEGER DEFAULT 0, wspy INTEGER DEFAULT 0 );");
            db.execSQL("INSERT INTO miasto (_id, nazwa, available, gps, wspx, wspy) select _id, nazwa, available, gps, wspx, wspy from miastoold;");
            db.execSQL("DROP TABLE miastoold;");
        }
        if (oldVersion < 26)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS favtrasy (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_miasto INTEGER, rodzajskad TEXT, skad TEXT, rodzajdokad TEXT, dokad TEXT);");
        }
        if (oldVersion < 27)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS widgety (_id INTEGER PRIMARY KEY, id_miasto INTEGER, linijkaRob TEXT, linijkaSob TEXT, linijkaNie TEXT, przypisy TEXT, plikLinii TEXT, nazwaLinii TEXT, nazwaPrzystanku TEXT, kierunek TEXT);");
        }
        if (oldVersion < 28)
        {
            // All existing widget rows are discarded at this step.
            db.execSQL("DELETE FROM widgety;");
        }
        if (oldVersion < 29)
        {
            db.execSQL("ALTER TABLE widgety RENAME TO widgetyold;");
            db.execSQL("CREATE TABLE IF NOT EXISTS widgety (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_widget INTEGER, id_miasto INTEGER, linijkaRob TEXT, linijkaSob TEXT, linijkaNie TEXT, przypisy TEXT, plikLinii TEXT, nazwaLinii TEXT, nazwaPrzystanku TEXT, kierunek TEXT);");
            // The old _id becomes id_widget, and the new _id is assigned by AUTOINCREMENT because
            // null is inserted.
            db.execSQL("INSERT INTO widgety (_id , id_widget, id_miasto, linijkaRob, linijkaSob, linijkaNie, przypisy, plikLinii, nazwaLinii, nazwaPrzystanku, kierunek) select null, _id , id_miasto, linijkaRob, linijkaSob, linijkaNie, przypisy, plikLinii, nazwaLinii, nazwaPrzystanku, kierunek from widgetyold;");
            db.execSQL("DROP TABLE widgetyold;");
        }
        if (oldVersion < 30)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS adresy (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_miasto INTEGER, adres TEXT, miasto TEXT, nr INTEGER);");
        }
        if (oldVersion < 32)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS favprzystanekv2 (wiecznyid INTEGER, id_miasto INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS favliniav2 (wiecznyid INTEGER, id_miasto INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS favtrasyv2 (id_miasto INTEGER, rodzajskad INTEGER, skad INTEGER, rodzajdokad INTEGER, dokad INTEGER);");
            db.execSQL("ALTER TABLE miasto RENAME TO miastoold;");
            db.execSQL("CREATE TABLE IF NOT EXISTS miasto (_id INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT, kod TEXT, available INTEGER, gps INTEGER DEFAULT 0, wspx INTEGER DEFAULT 0, wspy INTEGER DEFAULT 0, dbversion INTEGER );");
            // Migrated cities get kod '???' and dbversion 0.
            db.execSQL("INSERT INTO miasto (_id, nazwa, kod, available, gps, wspx, wspy, dbversion) select _id, nazwa, '???', available, gps, wspx, wspy,  0 from miastoold;");
            db.execSQL("DROP TABLE miastoold;");
        }
        if (oldVersion < 33)
        {
            db.execSQL("ALTER TABLE widgety RENAME TO widgetyold;");
            db.execSQL("CREATE TABLE IF NOT EXISTS widgety (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_widget INTEGER, id_miasto INTEGER, linijkaRob TEXT, linijkaSob TEXT, linijkaNie TEXT, przypisy TEXT, plikLinii TEXT, nazwaLinii TEXT, nazwaPrzystanku TEXT, kierunek TEXT, wiecznyidpatternu INTEGER, wiecznyidprzystanku INTEGER);");
            // Existing widgets get -1 in both new id columns.
            db.execSQL("INSERT INTO widgety (_id , id_widget, id_miasto, linijkaRob, linijkaSob, linijkaNie, przypisy, plikLinii, nazwaLinii, nazwaPrzystanku, kierunek, wiecznyidpatternu, wiecznyidprzystanku) select null, id_widget, id_miasto, linijkaRob, linijkaSob, linijkaNie, przypisy, plikLinii, nazwaLinii, nazwaPrzystanku, kierunek, -1, -1 from widgetyold;");
            db.execSQL("DROP TABLE widgetyold;");
        }
        if (oldVersion < 34)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS elementgrupyv2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, idprzystanku INTEGER, minuty INTEGER, id_grupa INTEGER);");
        }
        if (oldVersion < 34)
        {
            // remove those city's id's which have dbversion=0
            db.execSQL("DELETE FROM initdone WHERE _id IN (SELECT _id FROM miasto WHERE dbversion=0);");
        }
        if (oldVersion < 35)
        {
            // Added at version 35; onCreate creates the same table.
            db.execSQL("CREATE TABLE IF NOT EXISTS subscriptions (_id INTEGER PRIMARY KEY, expire_date TEXT);");
        }
    }

    @Override
    public Cursor rawQuery(String query, String[] selectionArgs)
    {
        SQLiteDatabase db = getReadableDatabase();
        // The query and its arguments pass through unchanged, and the open cursor goes back to the
        // caller.
        return db.rawQuery(query, selectionArgs);
    }
    public void deleteWidget(int widgetId)
    {
        // Deletes by id_widget in every city; saveWidget's replace path also checks the city.
        getWritableDatabase().execSQL("DELETE FROM widgety WHERE id_widget = ?;", new Object[] {String.valueOf(widgetId)});
    }

    public void saveLine(SQLiteDatabase db, int cityId,
                         String lineName, String fileName, String from, String to, String note, ArrayList<UtilsCommon.TimestampFlag> timestampsFlags)
    {
        // db must be the handle returned by beginImport, because the statements were compiled
        // against it; a null db skips the whole call. bindString rejects null, so every String
        // argument must be non-null.
        if (null != db)
        {
            // stops are inserted with id_linia=-1 and linked to the line once its id is known
            int stopSeq = 0;
            for (int i = 0; i < timestampsFlags.size(); ++i)
            {
                // stopNumber goes into nrprzystanku, the running stopSeq into kolejnosc starting
                // at 0, and onRequest into nazadanie as 1 or 0.
                stopInsertStatement.bindLong(1, timestampsFlags.get(i).stopNumber);
                stopInsertStatement.bindLong(2, stopSeq++);
                stopInsertStatement.bindLong(3, (timestampsFlags.get(i).onRequest) ? 1 : 0);
                stopInsertStatement.execute();
            }
            lineInsertStatement.bindLong(1, cityId);
            lineInsertStatement.bindString(2, lineName);
            lineInsertStatement.bindString(3, from);
            lineInsertStatement.bindString(4, to);
            lineInsertStatement.bindString(5, fileName);
            lineInsertStatement.bindString(6, note);
            // executeInsert returns the rowid of the new linia row.
            long id = lineInsertStatement.executeInsert();

            stopLinkStatement.bindLong(1, id);
            // Every przystanek row still holding the -1 placeholder receives this line id, so the
            // stops inserted above must be the only placeholder rows at this point. For three
            // stops, kolejnosc 0, 1 and 2 all get the new id, for example 57.
            stopLinkStatement.execute();
        }
    }

    public void addAddress(int city, String name, String zone)
    {
        // Ids of 0 or below are ignored.
        if (city > 0)
        {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.rawQuery("SELECT 1 FROM adresy WHERE id_miasto=? AND adres=? AND miasto=?", new String[]{String.valueOf(city), name, zone});
            // An address that is already stored leaves the list untouched and is not moved to the
            // front.
            if (0 == c.getCount())
            {
                // This keeps a most-recent-first list of at most ten entries. Existing rows shift
                // up by one, the new row takes nr 0, and any row pushed past 9 is removed. With
                // ten rows numbered 0 to 9, the shift gives 1 to 10, the insert adds 0, and the
                // row now at 10 is deleted.
                db.execSQL("UPDATE adresy SET nr = nr + 1 WHERE id_miasto=?", new Object[]{String.valueOf(city)});
                db.execSQL("INSERT INTO adresy values (null,?,?,?,0);", new Object[]{String.valueOf(city), name, zone});
                db.execSQL("DELETE FROM adresy WHERE nr>9 AND id_miasto=?", new Object[]{String.valueOf(city)});
            }
            c.close();
        }
    }
    public SQLiteDatabase beginImport()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The transaction must be finished with endTransactionSafely on the returned handle. The
        // statements are compiled again on every call, replacing those from any earlier import.
        db.beginTransaction();
        // id_linia starts as -1 so that stopLinkStatement can find these rows once saveLine knows
        // the line id.
        stopInsertStatement = db.compileStatement("INSERT INTO przystanek values (NULL,-1,?,?,?);");
        lineInsertStatement = db.compileStatement("INSERT INTO linia values (NULL,?,?,?,?,?,?);");
        stopLinkStatement = db.compileStatement("UPDATE przystanek SET id_linia = ? where id_linia = -1;");
        stopDictionaryStatement = db.compileStatement("INSERT INTO slownikprzystankow values (?,?,?);");
        return db;
    }

    /**
     * Requires beginImport first. Each stop's nr is its index in allStops.
     */
    public void replaceStopDictionary(SQLiteDatabase db, int cityId, ArrayList<String> allStops)
    {
        if (null != db)
        {
            // The city's old entries are removed first, so no stale numbers survive from an
            // earlier, longer list; ["A", "B"] then leaves only (0, "A") and (1, "B").
            db.execSQL("DELETE FROM slownikprzystankow WHERE id_miasto=" + cityId + ";");
            for (int i = 0; i < allStops.size(); ++i)
            {
                stopDictionaryStatement.bindLong(1, i);
                stopDictionaryStatement.bindString(2, allStops.get(i));
                stopDictionaryStatement.bindLong(3, cityId);
                stopDictionaryStatement.execute();
            }
        }
    }
    public void deleteAddresses(int city)
    {
        // Ids of 0 or below are ignored.
        if (city > 0)
        {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DELETE FROM adresy WHERE id_miasto=?", new Object[]{String.valueOf(city)});
        }
    }
    public boolean saveWidget(DepartureInfo di, boolean replace)
    {
        boolean res;
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            // With replace set, any earlier row for the same widget id and city is removed, so a
            // widget keeps a single row.
            if (replace)
            {
                Object[] vals = {di.getWidgetId(), di.getCityId()};
                db.execSQL("DELETE FROM widgety WHERE id_widget = ? AND id_miasto = ? ;", vals);
            }
            String[] vals = {String.valueOf(di.getWidgetId()), String.valueOf(di.getCityId()),
                    di.getWeekdayLine(), di.getSaturdayLine(), di.getSundayLine(), di.getFootnotes(), di.getLineFile(), di.getLineName(), di.getStopName(), di.getDirection(),
                    String.valueOf(di.getPatternId()), String.valueOf(di.getStopId())};
            // The values follow widgety's column order after the null _id; the last two fill
            // wiecznyidpatternu and wiecznyidprzystanku.
            db.execSQL("INSERT INTO widgety values (null,?,?,?,?,?,?,?,?,?,?,?,?);", vals);
            res = true;
        }
        catch(SQLException e)
        {
            // A failure to open the database also lands here, because SQLiteException extends
            // SQLException; the method returns false instead of throwing.
            res = false;
        }
        return res;
    }

    public ArrayList<DepartureInfo> getWidgets(int cityId)
    {
        Cursor c = null;
        ArrayList<DepartureInfo> arrayList = new ArrayList<DepartureInfo>();
        try
        {
            // Rows come back in _id order, which is insertion order, and the column order must
            // match the DepartureInfo constructor's parameters.
            String query = "SELECT id_widget, id_miasto, linijkaRob, linijkaSob, linijkaNie, przypisy, plikLinii, nazwaLinii, nazwaPrzystanku, kierunek, wiecznyidpatternu, wiecznyidprzystanku  FROM widgety WHERE id_miasto = ? ORDER BY _id";
            c = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(cityId)});
            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    DepartureInfo di = new DepartureInfo(
                            c.getInt(0), // id_widget
                            c.getInt(1), // id_miasto
                            c.getString(2), //linijkaRob
                            c.getString(3), // linijkaSob
                            c.getString(4), // linijkaNie
                            c.getString(5), // przypisy
                            c.getString(6), // plikLinii
                            c.getString(7), // nazwaLinii
                            c.getString(8), // nazwaPrzystanku
                            c.getString(9), // kierunek
                            c.getInt(10), // wiecznyidpatternu
                            c.getInt(11) // wiecznyidprzystanku
                    );
                    arrayList.add(di);
                    c.moveToNext();
                }
            }
            c.close();
        }
        catch (SQLiteException exc)
        {
            // On a query error the list built so far is returned, so callers always get a list,
            // which may be empty, and never null.
            if (null != c)
                c.close();
        }
        finally
        {
            if (null != c)
                c.close();
        }

        return arrayList;
    }
}
