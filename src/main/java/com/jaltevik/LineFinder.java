/*
 * A TR2 stop record that the loader fills in through public fields, with lookups over the line
 * directions that call at it. getTimetable searches patterns in list order and returns the first
 * match. getDepartures sorts a copy of patterns by each pattern's next departure time.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A TR2 stop as the lists show it: its name, its ids, its place, whether it is a favourite, and
 * the lines that call at it (one PatternInfo for each time a line direction passes it).
 */
public class LineFinder {
    public ByteUtils model;
    public String name;
    /** The name in lower case without Polish accents (ByteUtils.transformSearch). */
    public String searchName;
    /** Stays the same across timetable versions; favourites and groups keep it. */
    public int permanentId;
    /** The stop's number in the file, its index in the model's stops. */
    public int stopIndex;
    public boolean favorite;
    public ArrayList<PatternInfo> patterns = new ArrayList<PatternInfo>();
    /** Micro-degrees, x the longitude and y the latitude; Integer.MIN_VALUE when unknown. */
    public int x = Integer.MIN_VALUE;
    public int y = Integer.MIN_VALUE;

    public boolean hasLocation() {
        // A stop has a place only when both coordinates were set; either one left at MIN_VALUE
        // makes it unknown.
        return x != Integer.MIN_VALUE && y != Integer.MIN_VALUE;
    }

    public String getName() {
        return name;
    }

    public int getPermanentId() {
        return permanentId;
    }

    public String getSearchName() {
        return searchName;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /** The line direction of that permanent id here (its first pass), null when it does not call. */
    public PatternInfo getTimetable(int linePermanentId) {
        for (PatternInfo pattern : patterns) {
            if (pattern.line.permanentId == linePermanentId) {
                return pattern;
            }
        }
        return null;
    }

    /**
     * The lines calling here, in the order of their next departure from the minute on that day;
     * those with none left go last.
     */
    public List<PatternInfo> getDepartures(final ConstJ.DNI day, final int minute) {
        // A copy is sorted, so patterns itself keeps its order.
        ArrayList<PatternInfo> result = new ArrayList<PatternInfo>(patterns);
        Collections.sort(result, new Comparator<PatternInfo>() {
            public int compare(PatternInfo a, PatternInfo b) {
                return Long.compare(next(a), next(b));
            }

            private long next(PatternInfo pattern) {
                // Each pattern is asked for one time, from its own index, on that day from that
                // minute. An empty answer becomes Long.MAX_VALUE, above any int time, so lines
                // with none left sort last. Next times of 615, none and 602 sort as 602, 615, then
                // the empty one. Ties keep their order because Collections.sort is stable.
                int[] times = pattern.nextTimes(day, minute, pattern.index, 1);
                return times.length == 0 ? Long.MAX_VALUE : times[0];
            }
        });
        return result;
    }
}
