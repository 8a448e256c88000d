/*
 * An AsyncTask that imports the TR1 model's open zip into TransportDatabase for the city stored
 * under "miasto", or city 0 when that preference is unset. onPreExecute raises operationInProgress
 * on the UI thread, doInBackground runs importCity, and onPostExecute lowers the flag whatever the
 * result. importCity reads and parses every entry it needs first and returns false if any entry is
 * missing. Only then does it delete the city's rows and write the lines and stop names inside one
 * import transaction. doInBackground logs any exception and returns false.
 */
package com.jaltevik;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.jaltevik.trcommon.UtilsCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The TR1 import: reads the lines and stops of the zip the TR1 model has open into
 * TransportDatabase, for the city stored in the preferences ("miasto"). The result tells whether
 * the zip held a readable city; the caller then marks the city done or drops the file.
 */
public class AppFlags extends AsyncTask<Void, Void, Boolean> {
    /** Set while an import runs, so that no download replaces the zip meanwhile. */
    public static volatile boolean operationInProgress = false;

    @Override
    protected void onPreExecute() {
        // Set here, before doInBackground starts, so the flag is already up when the background
        // work begins.
        operationInProgress = true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context ctx = JaltevikApp.getInstance();
        int cityId = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("miasto", 0);
        try {
            // A row with too few fields, a failed timetable parse or a database error all end in
            // the catch below and give false.
            return importCity(JaltevikApp.getTransitDataModel(), TransportDatabase.getInstance(ctx), cityId);
        } catch (Exception e) {
            ErrorLogger.logException(e, "TR1 import");
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean imported) {
        operationInProgress = false;
    }

    /**
     * linie.txt: one line a row, TAB-separated: name, timetable entry, from, to and an optional
     * note; its stops come from its timetable. przystanki.txt: the stop names, one a row, the
     * row number (from 0) being the stop number. Everything is read before the database changes.
     */
    static boolean importCity(TransitDataModel model, TransportDatabase tdb, int cityId) throws IOException {
        // Notes are skipped in linie.txt only. In przystanki.txt the row number is the stop
        // number, so even blank rows must stay to keep the numbering: rows "A", "", "C" make "C"
        // stop 2.
        ArrayList<String[]> lines = readRows(model.openEntryReader("linie.txt"), true);
        ArrayList<String[]> stops = readRows(model.openEntryReader("przystanki.txt"), false);
        if (lines == null || stops == null) {
            return false;
        }
        ArrayList<ArrayList<UtilsCommon.TimestampFlag>> lineStops = new ArrayList<ArrayList<UtilsCommon.TimestampFlag>>();
        for (String[] line : lines) {
            // line[1] names the zip entry of this line's timetable; a missing entry returns false
            // while the database is still unchanged.
            BufferedReader reader = model.openEntryReader(line[1]);
            if (reader == null) {
                return false;
            }
            ArrayList<UtilsCommon.TimestampFlag> flags = new ArrayList<UtilsCommon.TimestampFlag>();
            // Each departure of the timetable gives one stop of the line, in order, with its
            // on-request flag; lineStops.get(i) always belongs to lines.get(i).
            for (Departure departure : LineTimetable.parse(reader, model).departures) {
                flags.add(new UtilsCommon.TimestampFlag(departure.stopId, departure.onRequest));
            }
            lineStops.add(flags);
        }
        ArrayList<String> stopNames = new ArrayList<String>();
        for (String[] stop : stops) {
            stopNames.add(stop[0]);
        }

        SQLiteDatabase db = tdb.beginImport();
        try {
            tdb.deleteCityData(cityId);
            for (int i = 0; i < lines.size(); i++) {
                String[] line = lines.get(i);
                // The note is the fifth field when there is one, and empty otherwise:
                // "12\tl12.txt\tA\tB" gives four fields and the note "", while a trailing TAB
                // gives an empty fifth field.
                tdb.saveLine(db, cityId, line[0], line[1], line[2], line[3], line.length > 4 ? line[4] : "", lineStops.get(i));
            }
            tdb.replaceStopDictionary(db, cityId, stopNames);
        } finally {
            tdb.endTransactionSafely(db);
        }
        return true;
    }

    /** The rows, TAB-split; with skipNotes, blank rows and rows starting with '#' are left out. */
    private static ArrayList<String[]> readRows(BufferedReader reader, boolean skipNotes) throws IOException {
        if (reader == null) {
            return null;
        }
        ArrayList<String[]> rows = new ArrayList<String[]>();
        try {
            String row;
            while ((row = reader.readLine()) != null) {
                // A row is blank when it is empty after trimming; '#' counts only as the very
                // first character, so " #x" is kept.
                if (!skipNotes || (row.trim().length() > 0 && !row.startsWith("#"))) {
                    // The limit -1 keeps trailing empty fields, so "a\t\t" splits into three
                    // fields, not one.
                    rows.add(row.split("\t", -1));
                }
            }
        } finally {
            reader.close();
        }
        return rows;
    }
}
