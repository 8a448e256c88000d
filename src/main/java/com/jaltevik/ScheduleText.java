/*
 * Turns a pattern's sorted trips into a three-column row: the name, the first departure at or
 * after a minute, and up to two more joined by spaces. Trips that carry a legend symbol can be
 * underlined.
 */
package com.jaltevik;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

import com.jaltevik.trcommonj.ConstJ;

import java.util.List;

/**
 * The departures of a line at a stop as a list row shows them.
 */
public class ScheduleText {
    /** How many departures a row shows. */
    public static final int NEXT_SHOWN = 3;

    public static class Entry {
        /** The row's name (a stop or a line), the next departure, and the ones after it. */
        public final CharSequence[] columns = new CharSequence[3];
        /**
         * The minutes from the minute asked for to the next departure, -1 when none is left; the
         * rows colour their times by it (UtilsCommon.colorForLevel).
         */
        public int colorId = -1;
    }

    /**
     * The next departures of the pattern at the position from the minute on that day. With marks,
     * departures of trips that carry a legend symbol are underlined.
     */
    public static Entry build(CharSequence name, PatternInfo pattern, int position, ConstJ.DNI day, int minute, boolean marks) {
        Entry entry = new Entry();
        entry.columns[0] = name;
        SpannableStringBuilder next = new SpannableStringBuilder();
        SpannableStringBuilder later = new SpannableStringBuilder();
        int shown = 0;
        // position indexes trip.times directly below, so here it must be a real position, not the
        // negative default that PatternInfo accepts.
        List<Trip> trips = pattern.getTrips(day, position);
        for (Trip trip : trips) {
            // The trips come sorted by time, so the first NEXT_SHOWN matches are the earliest:
            // times 600, 607, 615, 640 at minute 605 put 607 in the next column and 615 and 640 in
            // the later column.
            if (trip.times[position] >= minute && shown < NEXT_SHOWN) {
                if (shown == 0) {
                    // The minutes to wait: 607 - 605 gives 2.
                    entry.colorId = trip.times[position] - minute;
                }
                SpannableStringBuilder to = shown == 0 ? next : later;
                if (to.length() > 0) {
                    to.append(' ');
                }
                int start = to.length();
                to.append(trip.formatTime(position));
                if (marks && trip.symbol.length() > 0) {
                    // The span starts after the separator space, so only the time is underlined.
                    // EXCLUSIVE_EXCLUSIVE keeps text appended later outside the span.
                    to.setSpan(new UnderlineSpan(), start, to.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                shown++;
            }
        }
        entry.columns[1] = next;
        entry.columns[2] = later;
        return entry;
    }
}
