/*
 * Pairs a TR2 trip with one stop position, so a departure can give its own time, line number and
 * legend symbol without copying the trip's times.
 */
package com.jaltevik;

/**
 * One departure of a TR2 line at a stop: a trip at the line's stop position. A Trip is the whole
 * course (its times at every stop), so the entry keeps which of them it stands for.
 */
public class DepartureEntry {
    public final Trip trip;
    /** The stop's position in the line. */
    public final int position;
    /** The trip's legend symbol, "" when none. */
    public final String label;

    public DepartureEntry(Trip trip, int position) {
        this.trip = trip;
        this.position = position;
        // The symbol is read once, here; later changes to trip.symbol are not seen by this entry.
        this.label = trip.symbol;
    }

    /** The time at the stop, in minutes after midnight. */
    public int getMinutes() {
        return trip.times[position];
    }

    /** The trip's line number. */
    public String getText() {
        return trip.line.number;
    }
}
