/*
 * Holds one line's departures at one stop for the three day types as parallel arrays of minutes
 * and legend symbols, and setDay fills one day at a time from "H:MM<symbol>" text. The queries
 * pick a day with ConstJ.dayTypeCode, skip the times before the given minute and format the rest
 * with ConstJ.formatTime. They rely on the times being ascending and never sort them. The widget
 * path is separate: prepare loads one day from Schedule and stores the minute, and then nextShown,
 * getBoard and DepartureInfo's sorting read that day. The static dayType is shared by every
 * instance.
 */
package com.jaltevik;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;

/**
 * The departures of one line at one stop (a row of the line's timetable file), for the working
 * day, Saturday and Sunday (ConstJ.dayTypeCode). Times are minutes after midnight, ascending;
 * each may carry a symbol explained in the city's legend.
 */
public class Departure {
    /** How many departures formatDepartures shows. */
    public static final int NEXT_SHOWN = 3;

    public final TransitDataModel model;
    public int stopId;
    public boolean onRequest;
    /**
     * Indexed by day code and then by departure, times[d][i] and symbols[d][i] describe the same
     * departure. Every day starts as an empty array, so a day never set has no departures rather
     * than null.
     */
    public final int[][] times = new int[3][];
    public final String[][] symbols = new String[3][];

    public Departure(TransitDataModel model, int stopId, boolean onRequest) {
        this.model = model;
        this.stopId = stopId;
        this.onRequest = onRequest;
        for (int day = 0; day < 3; day++) {
            times[day] = new int[0];
            symbols[day] = new String[0];
        }
    }

    /** Reads one day's departures: "H:MM" tokens parted by spaces, each followed by its symbol. */
    public void setDay(int dayCode, String text) {
        // Blank text gives zero tokens, and splitting on runs of whitespace lets several spaces
        // separate two times.
        String[] tokens = text.trim().length() == 0 ? new String[0] : text.trim().split("\\s+");
        times[dayCode] = new int[tokens.length];
        symbols[dayCode] = new String[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            int colon = tokens[i].indexOf(':');
            // Example: "5:40a" has its colon at 1, so the time is 5*60+40 = 340 and the symbol is
            // "a". A token with no colon, or with fewer than two characters after it, throws.
            times[dayCode][i] = Integer.parseInt(tokens[i].substring(0, colon)) * 60
                    + Integer.parseInt(tokens[i].substring(colon + 1, colon + 3));
            symbols[dayCode][i] = tokens[i].substring(colon + 3);
        }
    }

    /** The whole day's departures, e.g. "5:10 5:40a 6:10". */
    public String formatDay(ConstJ.DNI dni) {
        // Integer.MAX_VALUE as the count lifts the limit; i - first stays below the array length,
        // so it never overflows.
        return format(ConstJ.dayTypeCode(dni), 0, Integer.MAX_VALUE);
    }

    /** The next departures at or after the minute, e.g. "8:05 8:35 9:05"; empty when none. */
    public String formatDepartures(int minute, ConstJ.DNI dni) {
        int day = ConstJ.dayTypeCode(dni);
        int first = 0;
        // Example: with times 490, 515, 545, 575 and minute 500, first stops at 1, so the three
        // times from 515 are formatted.
        while (first < times[day].length && times[day][first] < minute) {
            first++;
        }
        return format(day, first, NEXT_SHOWN);
    }

    /** The first departure at or after the minute, or -1 when the day has none left. */
    public int nextTime(int minute, ConstJ.DNI dni) {
        // The first match is the earliest only because each day's times are kept ascending.
        for (int time : times[ConstJ.dayTypeCode(dni)]) {
            if (time >= minute) {
                return time;
            }
        }
        return -1;
    }

    /** The next departures from the minute (NEXT_SHOWN of them), e.g. "8:05", "8:35a", "". */
    public DepartureBoard getDepartureBoard(int minute, ConstJ.DNI dni) {
        int day = ConstJ.dayTypeCode(dni);
        CharSequence[] next = new CharSequence[NEXT_SHOWN];
        int shown = 0;
        // Unlike nextShown, this adds no underline; the unused slots are filled with "" below, so
        // the board always has NEXT_SHOWN entries.
        for (int i = 0; i < times[day].length && shown < NEXT_SHOWN; i++) {
            if (times[day][i] >= minute) {
                next[shown++] = ConstJ.formatTime(times[day][i]) + symbols[day][i];
            }
        }
        while (shown < NEXT_SHOWN) {
            next[shown++] = "";
        }
        return new DepartureBoard(next);
    }

    /**
     * The minutes from the minute to the next departure, -1 when the day has none left; the rows
     * colour their times by it (UtilsCommon.colorForLevel).
     */
    public int getColorIndex(int minute, ConstJ.DNI dni) {
        int next = nextTime(minute, dni);
        // Example: minute 480 and a next departure at 490 give 10.
        return next < 0 ? -1 : next - minute;
    }

    /** The day's departure times from the minute on. */
    public int[] getDepartureMinutes(int minute, ConstJ.DNI dni) {
        int day = ConstJ.dayTypeCode(dni);
        int first = 0;
        while (first < times[day].length && times[day][first] < minute) {
            first++;
        }
        // When every time is earlier than the minute, first equals the length and the result is an
        // empty array.
        int[] result = new int[times[day].length - first];
        System.arraycopy(times[day], first, result, 0, result.length);
        return result;
    }

    /**
     * The symbols of all the day's departures, two characters each (padded with spaces, or cut),
     * in the order of their times: "a    b" for three departures of which the second has none.
     * The context is not read.
     */
    public String getSymbols(Context context, ConstJ.DNI dni) {
        StringBuilder sb = new StringBuilder();
        for (String symbol : symbols[ConstJ.dayTypeCode(dni)]) {
            // Example: "" becomes two spaces, "a" becomes "a " and "abc" is cut to "ab".
            sb.append((symbol + "  ").substring(0, 2));
        }
        return sb.toString();
    }

    /** The footnotes: each symbol used here with its legend text, e.g. "a - kurs do zajezdni". */
    public String getLabel() {
        ArrayList<String> seen = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (String[] day : symbols) {
            for (String symbol : day) {
                // Symbols are listed in order of first use across working day, Saturday and
                // Sunday. Empty symbols and repeats are skipped, so a symbol used on all three
                // days appears once.
                if (symbol.length() > 0 && !seen.contains(symbol)) {
                    seen.add(symbol);
                    sb.append(sb.length() > 0 ? "; " : "").append(symbol).append(" - ").append(model.normalizeText(symbol));
                }
            }
        }
        return sb.toString();
    }

    private String format(int day, int first, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = first; i < times[day].length && i - first < count; i++) {
            sb.append(i > first ? " " : "").append(ConstJ.formatTime(times[day][i])).append(symbols[day][i]);
        }
        return sb.toString();
    }

    // The widgets: a widget row's departures, read from the texts the row keeps (Schedule), so
    // that a widget needs no loaded timetable.

    /** The day type the large widget sorts its rows on (DepartureInfo.compareTo). */
    public static ConstJ.DNI dayType = ConstJ.DNI.PON;
    /** Whether departures with a symbol are underlined (the underscore setting). */
    public boolean underscore;
    /** The minute prepare was given: the rows are sorted by their next departure from it. */
    int minute;

    /**
     * A widget row's departures at its stop. The stop and the line direction are the row's; the
     * times are its kept texts, which prepare reads.
     */
    public Departure(TransitDataModel model, boolean underscore, int stopId, int lineId, int directionId) {
        // Starts with all three days empty, so nothing is shown until prepare fills a day.
        this(model, stopId, false);
        this.underscore = underscore;
    }

    /** Reads the day's departures from the schedule, to be shown from the minute on. */
    public void prepare(Schedule.ScheduleKey key, int minute, ConstJ.DNI dni) {
        int day = ConstJ.dayTypeCode(dni);
        // Only the prepared day is replaced and the other days keep what they held, which is empty
        // for a new object. So compareTo with a different Departure.dayType finds no departures.
        setDay(day, Schedule.get(key).days[day]);
        this.minute = minute;
    }

    /** The next three departures shown from the minute on, for the widgets. */
    public DepartureBoard getBoard(Schedule.ScheduleKey key, int minute, ConstJ.DNI dni) {
        // prepare must run first, because the minute and the day's times come only from it.
        prepare(key, minute, dni);
        return new DepartureBoard(nextShown(dni));
    }

    /**
     * The next NEXT_SHOWN departures of the prepared day from the minute on, "H:MM" with its
     * symbol, underlined where it has one and underscore is set; empty where the day has no more.
     */
    CharSequence[] nextShown(ConstJ.DNI dni) {
        int day = ConstJ.dayTypeCode(dni);
        int first = 0;
        // This is the same skip as in formatDepartures, but from the minute stored by prepare
        // rather than from a parameter.
        while (first < times[day].length && times[day][first] < minute) {
            first++;
        }
        CharSequence[] shown = new CharSequence[NEXT_SHOWN];
        for (int i = 0; i < NEXT_SHOWN; i++) {
            // Each slot gets its own builder, so a slot past the day's end is an empty, unstyled
            // text.
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (first + i < times[day].length) {
                String symbol = symbols[day][first + i];
                text.append(ConstJ.formatTime(times[day][first + i])).append(symbol);
                if (underscore && symbol.length() > 0) {
                    // The underline covers the whole entry, time and symbol; only entries that
                    // carry a symbol get it.
                    text.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            shown[i] = text;
        }
        return shown;
    }
}
