/*
 * Prepares the sample TR2 city for FavoritesListModelTest. The constructor builds a fresh database
 * singleton, starts a data server from stubs/dataserver and points the app at it. download fetches
 * the city list and stores this city's row, then fetches and unpacks the city's archive into the
 * app's data folder, and open builds a model on the unpacked file. download must run before open,
 * and the caller stops server when done.
 */
package com.jaltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.jaltevik.stubs.DataServer;
import com.jaltevik.trcommon.UtilsCommon;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The sample TR2 city (Dębowo, id 3) from the data server stand-in, as MainActivity and FileDownloadTask get it. */
class SampleTr2City {
    static final int CITY = 3;
    final Context ctx;
    final TransportDatabase db;
    final DataServer server;
    final File tr2;

    SampleTr2City() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build a database for this test's application
        // instead of returning an earlier test's one.
        TransportDatabase.instance = null;
        db = TransportDatabase.getInstance(ctx);
        server = DataServer.start(new File("stubs/dataserver"));
        server.pointApp();
        tr2 = new File(UtilsCommon.dataDir(ctx) + "DBW.tr2");
        // File names are appended straight to dataDir; mkdirs creates the folder that later holds
        // both the archive and the unpacked file.
        tr2.getParentFile().mkdirs();
    }

    /** MainActivity's listener: the model's SQL goes to the app's database. */
    class Listener implements AppCallbacks {
        /**
         * Counts the refresh requests the model sends through this listener.
         */
        int searchesDone;

        public void execSql(String sql, String[] args) { db.execute(sql, args); }
        public Cursor rawQuery(String sql, String[] args) { return db.getReadableDatabase().rawQuery(sql, args); }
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
        public void openMap(Callback route) {}
    }

    /** The city list row, the archive saved as <cityId>.zip and unpacked, as FileDownloadTask does. */
    void download() throws Exception {
        try (InputStream in = new URL(UtilsCommon.getCitiesSource(ctx)).openStream()) {
            for (String row : new String(in.readAllBytes(), "UTF-8").split("\n")) {
                // Only M rows for this city id are stored: f[1] fills _id, f[3] nazwa and f[2]
                // kod, and f[4] to f[8] fill the remaining columns in order.
                String[] f = row.split("\t");
                if (f[0].equals("M") && f[1].equals(String.valueOf(CITY))) {
                    db.execute("INSERT OR REPLACE INTO miasto (_id, nazwa, kod, available, gps, wspx, wspy, dbversion) values (?, ?, ?, ?, ?, ?, ?, ?)",
                            new String[]{f[1], f[3], f[2], f[4], f[5], f[6], f[7], f[8]});
                }
            }
        }
        assertTrue(JaltevikApp.isEnabledFor(ctx, CITY));
        File zip = new File(UtilsCommon.dataDir(ctx) + CITY + ".zip");
        // The archive's URL is built from the city code stored above, so the city row must be
        // inserted before this request.
        try (InputStream in = new URL(UtilsCommon.timetablesUrl + db.getCityCode(CITY) + ".zip?m=" + CITY + "&uniq=1").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // extract returns the name of the unpacked file; the archive is then deleted, leaving only
        // DBW.tr2 in the data folder.
        assertEquals("DBW.tr2", new ZipExtractor(zip, zip.getParentFile()).extract());
        zip.delete();
    }

    /** MainActivity's order: the model made and bound once, then LoadDbTask's load and reset of the filters. */
    FavoritesListModel open() {
        // Each call builds a new model over the same database, so a second open sees what an
        // earlier model stored; reloadData at the end performs the load whose version the tests
        // read.
        FavoritesListModel model = new FavoritesListModel(ctx, new Listener(), true, true);
        model.reloadAdapter();
        JaltevikApp.setTr2Model(model);
        model.loadDatabase(new DbFile(tr2.getPath()), CITY);
        model.reloadData();
        return model;
    }
}
