/*
 * Downloads a tab-separated listing from the cities source URL in the background and applies it to
 * the local database. M lines upsert miasto rows, KA lines add komunikaty rows, PA lines set a
 * preferences entry and DA lines delete one. doInBackground counts miasto rows before and after
 * the import and returns the downloaded text, or null on failure. onPostExecute then reads
 * cancelled, quiet and both counts, all set by the background step, to choose a dialog or a
 * handler message on MainActivity.
 */
package com.jaltevik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.jaltevik.activities.MainActivity;
import com.jaltevik.trcommon.UtilsCommon;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActualizationInfoTask extends AsyncTask<Boolean, Void, String> {
    /**
     * Set only when a scan cancellation is pending at start; onPostExecute then returns without
     * touching the UI.
     */
    public boolean cancelled = false;
    /**
     * Copied from the first execute argument; when true no dialogs are shown and message 10
     * replaces message 7.
     */
    public boolean quiet = false;
    /**
     * Row count of miasto before the import; stays 0 if that query throws.
     */
    public int cityCountBefore = 0;
    /**
     * Row count after the import; it is compared only when the result is non-null, which means the
     * import finished.
     */
    public int cityCountAfter = 0;

    @Override
    public String doInBackground(Boolean... params) {
        JaltevikApp.logMessage("PobierzInfoOAktualizacjach.doInBackground start");
        // Checked before params are read, so a cancelled run leaves quiet false; onPostExecute
        // returns on cancelled before using it.
        if (ScanState.cancellingWhenTimetableScanRequested) {
            cancelled = true;
            JaltevikApp.logMessage("PobierzInfoOAktualizacjach:doInBackground cancelling");
            return null;
        }
        // At least one argument must be passed to execute, or this index throws outside any catch.
        quiet = params[0];
        JaltevikApp.logMessage("PobierzInfoOAktualizacjach:doInBackground quiet = " + quiet);

        MainActivity mainActivity = MainActivity.getInstance();
        if (null == mainActivity) {
            JaltevikApp.logMessage("PobierzInfoOAktualizacjach.doInBackground ret");
            return null;
        }
        Context context = mainActivity;
        PowerManager powerManager = (PowerManager)(context.getSystemService(Context.POWER_SERVICE));
        // A partial wake lock keeps the CPU running while the download and import proceed with the
        // screen off; the finally block releases it on every exit from the import.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PobierzInfoOAktualizacjachWL");
        wakeLock.acquire();
        try {
            String query = "SELECT 1 as before FROM miasto";
            // SELECT 1 yields one row per city, so the cursor count is the table size; a failure
            // is swallowed and the download still runs.
            Cursor cursor = TransportDatabase.getInstance(context).getReadableDatabase().rawQuery(query, null);
            cityCountBefore = cursor.getCount();
            cursor.close();
        }
        catch (Exception e) {
            ;
        }

        String processingData = null;
        try {
            URL url = new URL(UtilsCommon.getCitiesSource(context.getApplicationContext()));
            URLConnection urlConnection = url.openConnection();
            urlConnection.setUseCaches(false);
            // Both timeouts are 10 seconds; a timeout surfaces as an IOException and the task
            // returns null.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.connect();
            // The whole reply goes into a fixed 51200-byte buffer filled in 2048-byte chunks. A
            // longer reply makes arraycopy throw ArrayIndexOutOfBoundsException before any line is
            // parsed, so nothing is written in that case.
            byte reply[] = new byte[50*1024];
            byte chunk[] = new byte[2*1024];
            int i = 0;
            int read;
            try (DataInputStream in = new DataInputStream(urlConnection.getInputStream())) {
                while ((read = in.read(chunk)) > 0) {
                    System.arraycopy(chunk, 0, reply, i, read);
                    i += read;
                }
            }
            // Decodes with the platform default charset, which on Android is UTF-8; an empty reply
            // gives an empty string, not null, and so still counts as success.
            processingData = new String(reply, 0, i);
            // ten napis zawiera ten dziwny bajt jako pierwszy i w efekcie wyrażenie regularne nie pasuje dla pierwszego elementu, więc go tu kasuję
            processingData = processingData.replace("\uFEFF", "");

            // A run of CR and LF characters counts as one separator, so CRLF endings and blank
            // lines between records add no entries.
            String[] resultCities = processingData.split("[\\r\\n]+");
            // matches() must cover the whole line, so a line with extra trailing fields matches
            // nothing. The tags M, KA, PA and DA differ in their first character, so at most one
            // pattern matches a line. An M line holds M, a number, a three-character code, a name,
            // four numbers and a one-digit version, all tab-separated.
            Pattern cityPattern = Pattern.compile("^M\\t(\\d+)\\t(...)\\t([^\\t]+)\\t(\\d+)\\t(\\d+)\\t(\\d+)\\t(\\d+)\\t(\\d)");
            Pattern komPattern = Pattern.compile("^KA\\t(\\d+)\\t(\\d+)\\t(\\d+)\\t(\\d+)\\t([^\\t]+)\\t([^\\t]+)");
            Pattern preferencesPattern = Pattern.compile("^PA\\t([^\\t]+)\\t([^\\t]+)");
            Pattern deletePreferencesPattern = Pattern.compile("^DA\\t([^\\t]+)");

            for (String result : resultCities) {
                Matcher cityPatternMatcher = cityPattern.matcher(result);
                if (cityPatternMatcher.matches()) {
                    String id = cityPatternMatcher.group(1);
                    String kod = cityPatternMatcher.group(2);
                    String nazwa = cityPatternMatcher.group(3);
                    String available = cityPatternMatcher.group(4);
                    String gps = cityPatternMatcher.group(5);
                    String wspx = cityPatternMatcher.group(6);
                    String wspy = cityPatternMatcher.group(7);
                    String ver = cityPatternMatcher.group(8);
                    // The order follows the INSERT column list, so nazwa comes before kod even
                    // though the line carries kod first.
                    String[] args = new String[] { id, nazwa, kod, available, gps, wspx, wspy, ver };
                    JaltevikApp.logMessage("PobierzInfoOAktualizacjach: id, nazwa, kod, avail, gps, lng, lat, dbver =" + Arrays.toString(args));
                    // INSERT OR REPLACE zeby zaktualizować availability
                    String sql = "INSERT OR REPLACE INTO miasto (_id, nazwa, kod, available, gps, wspx, wspy, dbversion) values (?, ?, ?, ?, ?, ?, ?, ?) ;";
                    // OR REPLACE swaps a conflicting row for the new values, so repeating the
                    // download refreshes city fields instead of failing.
                    TransportDatabase.getInstance(context).execute(sql, args);
                }
                Matcher komMatcher = komPattern.matcher(result);
                if (komMatcher.matches()) {
                    String idKom = komMatcher.group(1);
                    String idKomMiasto = komMatcher.group(2);
                    String komAbo = komMatcher.group(3);
                    String komPrzeczytano = komMatcher.group(4);
                    String komTytul = komMatcher.group(5);
                    String komTekst = komMatcher.group(6);

                    String[] args = new String[] { idKom, idKomMiasto, komAbo, komPrzeczytano, komTytul, komTekst };
                    // OR IGNORE skips a row that would break a uniqueness constraint, so values
                    // already stored, such as przeczytano, are not overwritten by the listing.
                    String sql = "INSERT OR IGNORE INTO komunikaty (_id, id_miasto, abonament, przeczytano, tytul, tekst) VALUES (?, ?, ?, ?, ?, ?)";
                    TransportDatabase.getInstance(context).getWritableDatabase().execSQL(sql, args);
                }
                Matcher preferencesMatcher = preferencesPattern.matcher(result);
                if (preferencesMatcher.matches()) {
                    String key = preferencesMatcher.group(1);
                    String value = preferencesMatcher.group(2);
                    String[] args = { key, value };
                    // OR REPLACE swaps a conflicting row for the new key and value pair.
                    String sql = "INSERT OR REPLACE INTO preferences (key, value) VALUES (?, ?)";
                    TransportDatabase.getInstance(context).getWritableDatabase().execSQL(sql, args);
                }
                Matcher deletePreferencesMatcher = deletePreferencesPattern.matcher(result);
                if (deletePreferencesMatcher.matches()) {
                    String key = deletePreferencesMatcher.group(1);
                    String[] args = { key };
                    String sql = "DELETE FROM preferences WHERE key=?";
                    TransportDatabase.getInstance(context).getWritableDatabase().execSQL(sql, args);
                }

            }
            // Recounted after all lines so onPostExecute can detect added cities; replaced rows
            // leave the count unchanged.
            String query = "SELECT 1 as before FROM miasto";
            Cursor cursor = TransportDatabase.getInstance(context).getReadableDatabase().rawQuery(query, null);
            cityCountAfter = cursor.getCount();
            cursor.close();
        }
        catch (ArrayIndexOutOfBoundsException e) {
            JaltevikApp.logMessage("PobierzInfoOAktualizacjach.doInBackground ArrayIndexOutOfBoundsException\n" + e.getMessage());
            return null;
        }
        catch (FileNotFoundException e) {
            JaltevikApp.logMessage("PobierzInfoOAktualizacjach.doInBackground FileNotFoundException\n" + e.getMessage());
            return null;
        }
        catch (IOException e) {
            JaltevikApp.logMessage("PobierzInfoOAktualizacjach.doInBackground IOException\n" + e.getMessage());
            return null;
        }
        catch (Exception e) {
            JaltevikApp.logMessage("PobierzInfoOAktualizacjach.doInBackground Exception\n" + e.getMessage());
            return null;
        }
        finally {
            wakeLock.release();
        }
        JaltevikApp.logMessage("PobierzInfoOAktualizacjach.doInBackground ret");
        // The text serves only as a success marker; onPostExecute tests it against null and does
        // not parse it.
        return processingData;
    }

    @Override
    public void onPostExecute(final String processingData) {
        if (cancelled) {
            JaltevikApp.logMessage("PobierzInfoOAktualizacjach:onPostExecute cancelled");
            return;
        }
        final MainActivity mainActivity = MainActivity.getInstance();
        if (null == mainActivity) {
            JaltevikApp.logMessage("PobierzInfoOAktualizacjach.onPostExecute end");
            return;
        }
        JaltevikApp.logMessage("PobierzInfoOAktualizacjach:onPostExecute");
        // The progress dialog is dismissed only outside quiet mode.
        if (!quiet) {
            Dialog progressDialog = mainActivity.progressDialog;
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        }
        // Null also arrives when MainActivity was missing during the background step.
        if (null == processingData) {
            if (!quiet) {
                new AlertDialog
                        .Builder(mainActivity)
                        .setTitle(mainActivity.getString(R.string.dialog_download_info_about_actualization_error_title))
                        .setMessage(mainActivity.getString(R.string.dialog_download_info_about_actualization_error_message))
                        .setPositiveButton(mainActivity.getString(R.string.label_OK), null)
                        .show();
            }
        }
        else {
            // With 5 rows before and 6 after and quiet false, the new-city dialog appears and
            // message 7 is sent only when OK is pressed. Equal counts send 7 at once. In quiet
            // mode 10 is sent, even when cities were added.
            if (cityCountBefore < cityCountAfter && !quiet) {
                new AlertDialog
                        .Builder(mainActivity)
                        .setTitle(mainActivity.getString(R.string.dialog_download_info_about_actualization_new_city_title))
                        .setMessage(mainActivity.getString(R.string.dialog_download_info_about_actualization_new_city_message))
                        .setPositiveButton(mainActivity.getString(R.string.label_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mainActivity.messageHandler.sendEmptyMessage(7);
                            }
                        })
                        .show();
            }
            else  if (!quiet) {
                mainActivity.messageHandler.sendEmptyMessage(7);
            }
            else {
                mainActivity.messageHandler.sendEmptyMessage(10);
            }
        }
        JaltevikApp.logMessage("PobierzInfoOAktualizacjach.onPostExecute end");
    }
}
