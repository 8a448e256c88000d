/*
 * Lets the TR1 model run its named queries, raw selects and write statements, and delete a city's
 * rows, without holding the database itself.
 */
package com.jaltevik;

import android.database.Cursor;

/**
 * The database calls the TR1 model makes; TransportDatabase implements them.
 */
public interface DatabaseHelper {
    void deleteCityData(int cityId);

    Cursor queryStopDictionary(String[] selectionArgs);

    Cursor queryStopTimes(String[] selectionArgs);

    void execute(String query, String[] params);

    Cursor queryLines(String[] selectionArgs);

    Cursor rawQuery(String query, String[] selectionArgs);
}
