/*
 * Wraps the next few departure texts for display and builds the styled text of one departure.
 * buildEntry puts together an optional line-number prefix, the time, the symbol with its colour
 * and optional underline, and a suffix. buildTimeText shares its parameter list but returns only
 * the label.
 */
package com.jaltevik;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import com.jaltevik.trcommonj.ConstJ;

/**
 * The next departures of a line at a stop as the rows and the widgets show them, and the text of
 * one departure time.
 */
public class DepartureBoard {
    /** The next departures, soonest first ("7:05", "7:35s", ...); "" where the day has no more. */
    public final CharSequence[] times;

    public DepartureBoard(CharSequence[] times) {
        // The array is kept as given, not copied.
        this.times = times;
    }

    /**
     * A time or stop of a found route as its rows show it: the label alone (a stop's name or a
     * clock time); the rows add the rest. The other parameters are those of buildEntry and are not
     * read here.
     */
    public static SpannableStringBuilder buildTimeText(boolean marks, Object unusedA, String label, Object unusedB,
                                                       String text, int minutes, String suffix,
                                                       boolean withText, boolean minutesOnly, int color) {
        return new SpannableStringBuilder(label == null ? "" : label);
    }

    /**
     * One departure: its time ("7:05", or only "05" with minutesOnly), then its legend symbol (in
     * color unless that is 0) and the suffix; with withText the text (a line number) goes first.
     * With marks a time that carries a symbol is underlined, as the underscore setting asks. The
     * two Object parameters are not read (callers pass null).
     */
    public static SpannableStringBuilder buildEntry(boolean marks, Object unusedA, String symbol, Object unusedB,
                                                       String text, int minutes, String suffix,
                                                       boolean withText, boolean minutesOnly, int color) {
        // Example: withText, text "12", minutes 425, symbol "a" and suffix "," give "12 7:05a,",
        // with "a" coloured and, with marks, "7:05a" underlined.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (withText && text != null) {
            sb.append(text).append(' ');
        }
        // start marks where the time begins, so the underline covers the time and symbol but not
        // the prefix text or the suffix.
        int start = sb.length();
        String time = ConstJ.formatTime(minutes);
        // With minutesOnly the hours and colon are dropped, so "7:05" becomes "05".
        sb.append(minutesOnly ? time.substring(time.indexOf(':') + 1) : time);
        // The symbol is trimmed, so a symbol made only of spaces counts as none and gets no colour
        // or underline.
        String mark = symbol == null ? "" : symbol.trim();
        if (mark.length() > 0) {
            int at = sb.length();
            sb.append(mark);
            if (color != 0) {
                sb.setSpan(new ForegroundColorSpan(color), at, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (marks) {
                sb.setSpan(new UnderlineSpan(), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (suffix != null) {
            sb.append(suffix);
        }
        return sb;
    }
}
