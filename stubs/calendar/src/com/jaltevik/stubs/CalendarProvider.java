package com.jaltevik.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Stand-in for Android's calendar provider (test scope), which Robolectric lacks: the calendars
 * and events of CalendarContract as two tables of an in-memory SQLite database, with the columns
 * the ticket reminder (KalendarzActivity) reads and writes. The start installs it with
 * Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY).
 * Calendars are added by insert (on a device they come with the accounts). A deleted event goes
 * at once; the real provider first marks it "deleted" until its account syncs.
 */
public class CalendarProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.NAME + " TEXT, "
                + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_COLOR + " INTEGER)");
        db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT, "
                + Events.ALL_DAY + " INTEGER, " + Events.HAS_ALARM + " INTEGER, "
                + Events.DELETED + " INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    /** content://com.android.calendar/calendars and /events. */
    private static String table(Uri uri) {
        String path = uri.getPath();
        // Only the collection paths match here, so an event's own URI (/events/<id>) throws.
        // Android's calendar provider accepts such an id URI for query, update and delete.
        if ("/calendars".equals(path) || "/events".equals(path)) {
            return path.substring(1);
        }
        throw new IllegalArgumentException("Unknown calendar URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Values are stored as given. Android's calendar provider refuses an event without DTSTART
        // or EVENT_TIMEZONE, which this stub accepts.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
