/*
 * Trip.read builds a trip from a binary record: a byte of day bits, a symbol string and one signed
 * short per stop of its line, so the line's stop count fixes the record's length. The other
 * methods answer from those fields: the day test, whether any stop is skipped, the calls between
 * two stops and a time with the symbol.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;
import java.util.List;

/**
 * One trip of a TR2 line direction: the day types it runs on, its legend symbol (empty when
 * none) and its time at each stop of the line, in minutes after midnight (-1 where it does not
 * stop, e.g. past the end of a limited course). Trips are numbered in file order (id).
 */
public class Trip {
    /** Bits of days, by ConstJ.dayTypeCode: working day, Saturday, Sunday. */
    public static final int WORKING_DAY = 1;
    public static final int SATURDAY = 2;
    public static final int SUNDAY = 4;

    public final int id;
    public final LineInfo line;
    public int days;
    public String symbol;
    public int[] times;

    public Trip(int id, LineInfo line) {
        this.id = id;
        this.line = line;
    }

    /** Reads the trip record at the input's position: days, symbol, then a time for each stop. */
    public static Trip read(BinaryInput input, LineInfo line, int id) {
        Trip trip = new Trip(id, line);
        trip.days = input.readByte();
        trip.symbol = input.readString();
        // The line's stop count sets how many times are read, so the line and the file must agree
        // or every later record is misread.
        trip.times = new int[line.stops.length];
        for (int i = 0; i < trip.times.length; i++) {
            trip.times[i] = input.readSignedShort();
        }
        return trip;
    }

    public boolean runsOn(ConstJ.DNI day) {
        // days 5 (working day and Sunday) with code 1 gives 5 & 2 = 0: it does not run on
        // Saturday.
        return (days & (1 << ConstJ.dayTypeCode(day))) != 0;
    }

    /** A limited course: a trip that leaves out part of its line. */
    public boolean isLimited() {
        // Any single skipped stop makes the course limited.
        for (int time : times) {
            if (time < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stops the trip calls at between two of its line's stop indexes (both left out), each as
     * its time and a space, and its name: {"7:04 ", "Rynek"}.
     */
    public List<String[]> getStopsBetween(int start, int end) {
        ArrayList<String[]> stops = new ArrayList<String[]>();
        // Starts after start and stops before end, so the leg's own two stops are not listed.
        for (int i = start + 1; i < end; i++) {
            if (times[i] >= 0) {
                stops.add(new String[]{ConstJ.formatTime(times[i]) + " ", line.stops[i].getName()});
            }
        }
        return stops;
    }

    /** The time at the line's stop index with the trip's symbol, e.g. "7:38s". */
    public String formatTime(int index) {
        return ConstJ.formatTime(times[index]) + symbol;
    }
}
