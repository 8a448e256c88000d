/*
 * Base of the TR1 route results. It holds the stop indexes, ride times and walk minutes and turns
 * them into display times. The search must set the static allStops, currentMinutes and
 * currentDayType before it builds entries, because subclasses read them in create and
 * getTotalMinutes. Entries sort by getTotalMinutes.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;

/**
 * A TR1 route search result (DirectTrack or DualTrack), kept in TransitDataModel.history in this
 * class's order: the fewest minutes from the search time to the arrival, end walk included.
 * Times are minutes after midnight; the stop indexes point into allStops.
 */
public abstract class HistoryEntry implements Comparable<HistoryEntry> {
    /** The stops the indexes point into: the model's stop list, set by the search. */
    public static ArrayList<BusStop> allStops;
    /** The minute and day type the search runs from, set by the search. */
    public static int currentMinutes;
    public static ConstJ.DNI currentDayType = ConstJ.DNI.PON;

    public int startIndex;
    public int endIndex;
    /** Leaves the start stop, and reaches the end stop. */
    public int departureMinutes;
    public int arrivalMinutes;
    /** Walks to the start stop and from the end stop. */
    public int startWalkMinutes;
    public int endWalkMinutes;

    public HistoryEntry(TransitDataModel model) {
    }

    public abstract int getTotalMinutes();

    /** When to set off: the departure less the walk to the start stop. */
    public String getDepartureText() {
        // Negative walks count as zero. A departure at 490 with a 7-minute walk gives
        // formatTime(483).
        return ConstJ.formatTime(departureMinutes - (startWalkMinutes > 0 ? startWalkMinutes : 0));
    }

    /** When the walk from the end stop ends. */
    public String getArrivalText() {
        return ConstJ.formatTime(arrivalMinutes + (endWalkMinutes > 0 ? endWalkMinutes : 0));
    }

    public String getStartTime() {
        return ConstJ.formatTime(departureMinutes);
    }

    public String getEndTime() {
        return ConstJ.formatTime(arrivalMinutes);
    }

    @Override
    public int compareTo(HistoryEntry other) {
        // Only the totals are compared, so two different routes with equal totals are equal in
        // this ordering.
        return Integer.compare(getTotalMinutes(), other.getTotalMinutes());
    }
}
