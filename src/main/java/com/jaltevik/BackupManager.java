/*
 * save writes every default shared preference and every row of the TABLES tables into one JSON
 * object, as UTF-8. restore reads that file back, replaces the tables' rows inside one database
 * transaction, and then replaces the preferences through an editor that clears them first. Each
 * preference keeps its Java type name so that restore can call the matching put: Boolean, Integer,
 * Long, Float and string sets, with any other type restored as a String. Both methods take the
 * file path and the TransportDatabase that holds the tables.
 */
package com.jaltevik;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Backup of the user's settings and favourites in one JSON file:
 * {"version": BACKUP_VERSION, "prefs": {key: {"type": "Boolean|Integer|Long|Float|String|HashSet",
 * "value": ...}}, "tables": {table: [{column: value, ...}, ...]}}. The prefs are the default
 * shared preferences; the tables are those in TABLES, all cities' rows. A restore replaces both
 * with the file's content.
 */
public class BackupManager {

    /** The format version; SettingsActivity ends the file name with it. */
    public static final int BACKUP_VERSION = 1;

    /** Favourite stops, lines and routes (TR1 and TR2) and the stop groups with their stops. */
    public static final String[] TABLES = {"favprzystanek", "favlinia", "favtrasy", "favprzystanekv2",
            "favliniav2", "favtrasyv2", "grupa", "elementgrupy", "elementgrupyv2"};

    public void save(String path, Context context, TransportDatabase database) throws JSONException, IOException {
        JSONObject prefs = new JSONObject();
        for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
            Object value = e.getValue();
            JSONObject entry = new JSONObject();
            // A string set is tagged "HashSet" and stored as a JSON array: {"a","b"} becomes
            // {"type":"HashSet","value":["a","b"]}. Every other value keeps its class's simple
            // name, such as "Integer".
            entry.put("type", value instanceof Set ? "HashSet" : value.getClass().getSimpleName());
            entry.put("value", value instanceof Set ? new JSONArray((Set<?>) value) : value);
            prefs.put(e.getKey(), entry);
        }

        JSONObject tables = new JSONObject();
        SQLiteDatabase db = database.getReadableDatabase();
        for (String table : TABLES) {
            JSONArray rows = new JSONArray();
            // Every column of every row goes out, for all cities; the column names become the JSON
            // keys that restore inserts under.
            Cursor c = db.rawQuery("SELECT * FROM " + table, null);
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // a NULL column is left out, and so stays NULL on restore
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row.put(c.getColumnName(i), c.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.put(c.getColumnName(i), c.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_STRING: row.put(c.getColumnName(i), c.getString(i)); break;
                    }
                }
                rows.put(row);
            }
            c.close();
            tables.put(table, rows);
        }

        JSONObject root = new JSONObject();
        root.put("version", BACKUP_VERSION);
        root.put("prefs", prefs);
        root.put("tables", tables);
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public void restore(String path, Context context, TransportDatabase database) throws JSONException, IOException {
        // The whole file is read into one array sized from its length; readFully throws
        // EOFException if fewer bytes arrive.
        byte[] bytes = new byte[(int) new File(path).length()];
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        // parsed whole before anything is replaced, so a damaged file changes nothing
        JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        JSONObject prefs = root.getJSONObject("prefs");
        JSONObject tables = root.getJSONObject("tables");

        SQLiteDatabase db = database.getWritableDatabase();
        // All deletes and inserts share one transaction. A table missing from the file makes
        // getJSONArray throw before setTransactionSuccessful, so endTransaction rolls every table
        // back.
        db.beginTransaction();
        try {
            for (String table : TABLES) {
                JSONArray rows = tables.getJSONArray(table);
                // A table's old rows are removed before the file's rows go in, so afterwards the
                // table holds exactly the file's rows.
                db.delete(table, null, null);
                for (int r = 0; r < rows.length(); r++) {
                    JSONObject row = rows.getJSONObject(r);
                    ContentValues values = new ContentValues();
                    for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                        String column = it.next();
                        Object value = row.get(column);
                        // JSON numbers come back as Integer, Long or Double: 2.5 is stored as a
                        // double and 7 as a long. Strings and booleans go in as their text.
                        if (value instanceof Double) values.put(column, (Double) value);
                        else if (value instanceof Number) values.put(column, ((Number) value).longValue());
                        else values.put(column, value.toString());
                    }
                    db.insert(table, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // An editor applies clear() before its puts when it commits, so keys absent from the file
        // are removed and the keys in it are set.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit().clear();
        for (Iterator<String> it = prefs.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject entry = prefs.getJSONObject(key);
            // The stored type picks the put, and "String" or any unknown type falls through to
            // putString. A Float travels as a JSON double and is narrowed back to a float.
            switch (entry.getString("type")) {
                case "Boolean": editor.putBoolean(key, entry.getBoolean("value")); break;
                case "Integer": editor.putInt(key, entry.getInt("value")); break;
                case "Long": editor.putLong(key, entry.getLong("value")); break;
                case "Float": editor.putFloat(key, (float) entry.getDouble("value")); break;
                case "HashSet":
                    JSONArray items = entry.getJSONArray("value");
                    Set<String> set = new HashSet<String>();
                    for (int i = 0; i < items.length(); i++) set.add(items.getString(i));
                    editor.putStringSet(key, set);
                    break;
                default: editor.putString(key, entry.getString("value"));
            }
        }
        // commit writes synchronously, so the preferences are stored by the time restore returns.
        editor.commit();
    }
}
