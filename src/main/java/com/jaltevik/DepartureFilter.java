/*
 * Selects a TR2 line direction's trips at one stop on a day type from a minute on, and wraps each
 * one in a DepartureEntry. It also maps the symbols those entries carry to legend positions. The
 * stop's LineFinder supplies the line's stop pattern by the line's permanentId. Without a pattern
 * or a stop, the result is empty, never null.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The departures of a TR2 line direction at one of its stops on a day, by their time there, and
 * the legend entries they carry. A stop the line does not call at has none.
 */
public class DepartureFilter {

    /** From the minute on, at the stop's (first) place in the line. */
    public static List<DepartureEntry> getDepartures(LineInfo line, ConstJ.DNI day, int minute, LineFinder stop) {
        return getLimitedDepartures(line, day, minute, -1, stop);
    }

    /**
     * From the minute on, at the given position in the line (a stop a line passes twice has two);
     * a negative position means the stop's first place. Trips that do not stop there, such as
     * limited courses that end before it, are left out.
     */
    public static List<DepartureEntry> getLimitedDepartures(LineInfo line, ConstJ.DNI day, int minute, int position, LineFinder stop) {
        ArrayList<DepartureEntry> result = new ArrayList<DepartureEntry>();
        PatternInfo pattern = stop == null ? null : stop.getTimetable(line.permanentId);
        if (pattern == null) {
            return result;
        }
        // Example: a stop the line visits at positions 3 and 17 uses pattern.index for its first
        // visit, while passing 17 selects the second visit.
        int at = position < 0 ? pattern.index : position;
        for (Trip trip : pattern.getTrips(day, at)) {
            // Only the time filter is applied here; which trips there are, and their order, come
            // from pattern.getTrips.
            if (trip.times[at] >= minute) {
                result.add(new DepartureEntry(trip, at));
            }
        }
        return result;
    }

    /** The places in the model's legend (ByteUtils.getLegendKey) of the symbols those departures carry. */
    public static HashSet<Integer> getLegendIds(LineInfo line, ConstJ.DNI day, int minute, int position, LineFinder stop) {
        HashSet<Integer> ids = new HashSet<Integer>();
        if (stop == null) {
            return ids;
        }
        // The id is the symbol's place in the legend's key set, in iteration order. A symbol the
        // legend lacks is skipped, and the set drops repeats.
        ArrayList<String> symbols = new ArrayList<String>(stop.model.legend.keySet());
        for (DepartureEntry entry : getLimitedDepartures(line, day, minute, position, stop)) {
            int id = symbols.indexOf(entry.label);
            if (id >= 0) {
                ids.add(id);
            }
        }
        return ids;
    }
}
