/*
 * Serves the departures of one line direction at one stop position from DataCache's trips for the
 * line. getTrips filters by day and visibility and sorts by time at the position, and nextTimes
 * and the format methods read that sorted list. isShown holds the filter that both the lists and
 * the legend use. formatLegend reads the unsorted trips and ignores the day.
 */
package com.jaltevik;

import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A line direction at one of its stops (index: the stop's position in the line). The departure
 * methods take the position too, as a stop may be passed twice; a negative one means index.
 * Limited courses are left out while the model hides side routes (ByteUtils.sideRoutes).
 */
public class PatternInfo {
    public final LineInfo line;
    public final LineFinder stop;
    public final int index;

    public PatternInfo(LineInfo line, LineFinder stop, int index) {
        this.line = line;
        this.stop = stop;
        this.index = index;
    }

    /** The trips that stop at the position on that day, by their time there. */
    public List<Trip> getTrips(ConstJ.DNI day, int position) {
        // at is final so the comparator below can read it.
        final int at = position < 0 ? index : position;
        ArrayList<Trip> result = new ArrayList<Trip>();
        for (Trip trip : DataCache.getTrips(line)) {
            if (trip.runsOn(day) && isShown(trip, at)) {
                result.add(trip);
            }
        }
        Collections.sort(result, new Comparator<Trip>() {
            public int compare(Trip a, Trip b) {
                // Subtraction is safe here: isShown only passes times of 0 or more, so no
                // difference can overflow.
                return a.times[at] - b.times[at];
            }
        });
        return result;
    }

    /** The times of at most count of those trips, from the minute on. */
    public int[] nextTimes(ConstJ.DNI day, int minute, int position, int count) {
        int at = position < 0 ? index : position;
        ArrayList<Integer> times = new ArrayList<Integer>();
        for (Trip trip : getTrips(day, at)) {
            // The list is already sorted, so the first count times at or after minute are the
            // earliest: times 300, 360, 450 at minute 355 with count 2 give [360, 450].
            if (trip.times[at] >= minute && times.size() < count) {
                times.add(trip.times[at]);
            }
        }
        int[] result = new int[times.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = times.get(i);
        }
        return result;
    }

    /** The whole day's departures, e.g. "5:00 6:00 7:30s". */
    public String formatDepartures(ConstJ.DNI day, int position) {
        // Minute 0 with no count limit takes every shown trip, because isShown only keeps times of
        // 0 or more.
        return format(getTrips(day, position), position < 0 ? index : position, 0, Integer.MAX_VALUE);
    }

    /** The next departures from the current time. */
    public String formatNext(ConstJ.DNI day) {
        // Always uses the pattern's own index, starts from the current minute and shows at most
        // NEXT_SHOWN times.
        return format(getTrips(day, index), index, UtilsCommon.currentMinutes(), ScheduleText.NEXT_SHOWN);
    }

    /** The symbols of the trips stopping at the position with their legend, e.g. "s - kurs skrócony". */
    public String formatLegend(int position) {
        int at = position < 0 ? index : position;
        ArrayList<String> seen = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (Trip trip : DataCache.getTrips(line)) {
            // Each symbol is listed once, in DataCache's order, from trips of every day. A symbol
            // with no legend text still appears, with an empty description.
            if (isShown(trip, at) && trip.symbol.length() > 0 && !seen.contains(trip.symbol)) {
                seen.add(trip.symbol);
                String text = stop.model.legend.get(trip.symbol);
                sb.append(sb.length() > 0 ? "; " : "").append(trip.symbol).append(" - ").append(text == null ? "" : text);
            }
        }
        return sb.toString();
    }

    private boolean isShown(Trip trip, int at) {
        // A negative time at the position excludes the trip.
        return trip.times[at] >= 0 && (stop.model.sideRoutes || !trip.isLimited());
    }

    private static String format(List<Trip> trips, int at, int minute, int count) {
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (Trip trip : trips) {
            if (trip.times[at] >= minute && shown < count) {
                sb.append(shown++ > 0 ? " " : "").append(trip.formatTime(at));
            }
        }
        return sb.toString();
    }
}
