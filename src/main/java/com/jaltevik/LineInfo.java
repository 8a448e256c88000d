/*
 * Holds one TR2 line direction, filled in by the loader through public fields. A shared pool of
 * names makes both directions of a line get the same LineName object. isLimited asks DataCache for
 * this direction's trips on each call and stops at the first limited one.
 */
package com.jaltevik;

import java.util.HashMap;

/**
 * One direction of a TR2 line (a route record of the .tr2 file): its stops in ride order and
 * where its trips lie in the file (DataCache reads them).
 */
public class LineInfo implements Line {
    /** The names of the loaded lines, so that the directions of a line share one LineName. */
    private static final HashMap<String, LineName> names = new HashMap<String, LineName>();

    public LineName lineName;
    public String number;
    /** 0 or 1. */
    public byte direction;
    /** Stays the same across timetable versions; favourites and widgets keep it. */
    public int permanentId;
    public boolean favorite;
    public LineFinder[] stops;
    /** Where the line comes from, and where it goes. */
    public String directionName;
    public String details;
    /** The line's timetable file in the TR1 format, so that TR1 favourites and widgets find it. */
    public String code;
    /** Byte position of the first trip, from the start of the trips section. */
    public int tripStart;
    public int tripCount;
    /** Trips are numbered in file order; this direction's are firstTripId to firstTripId + tripCount - 1. */
    public int firstTripId;

    public int getDirectionId() {
        return permanentId;
    }

    /** "12 → Dworzec": the number and where the line goes. */
    public String getTitle() {
        return number + " \u2192 " + details;
    }

    /** Whether some of its trips are limited courses (Trip.isLimited). */
    public boolean isLimited() {
        for (Trip trip : DataCache.getTrips(this)) {
            if (trip.isLimited()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized on the class together with clearAll, so concurrent callers get a single
     * LineName per string. Calling nameOf("12") twice returns the same object, until clearAll
     * empties the pool and a new one is made.
     */
    public static synchronized LineName nameOf(String value) {
        LineName name = names.get(value);
        if (name == null) {
            name = new LineName(value);
            names.put(value, name);
        }
        return name;
    }

    public static synchronized void clearAll() {
        names.clear();
    }
}
