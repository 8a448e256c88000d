/*
 * Lists the lines calling at one TR1 stop and orders them by their next departure. create reads
 * one BusLine per database row for the city and stop; refresh then loads each line's departures
 * from its timetable file, drops lines that cannot be read, and sorts the rest. Entries are
 * replaced by refresh, so getEntry indexes change after each call.
 */
package com.jaltevik;

import android.database.Cursor;

import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The lines calling at one stop, with their departures there.
 */
public class StopLines {
    public final TransitDataModel model;
    public ArrayList<BusLine> entries = new ArrayList<BusLine>();

    public StopLines(TransitDataModel model) {
        this.model = model;
    }

    public static StopLines create(TransitDataModel model, int stopId, int cityId) {
        StopLines stopLines = new StopLines(model);
        // Query arguments go city first, then stop.
        Cursor cursor = model.database.queryStopTimes(new String[]{String.valueOf(cityId), String.valueOf(stopId)});
        while (cursor.moveToNext()) {
            // Columns 0–2 are texts, 3 is the stop's index in the line's timetable, and a nonzero
            // column 4 becomes true.
            stopLines.entries.add(new BusLine(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4) != 0));
        }
        cursor.close();
        return stopLines;
    }

    public BusLine getEntry(int index) {
        return entries.get(index);
    }

    /**
     * Reads each line's departures here (a line whose timetable cannot be read is dropped) and
     * puts the lines in the order of their next departure from the minute; lines with none left
     * that day go last.
     */
    public void refresh(final int minute, final ConstJ.DNI dni) {
        ArrayList<BusLine> read = new ArrayList<BusLine>();
        for (BusLine line : entries) {
            // A departure once read is kept on the BusLine, so later refreshes skip reading the
            // timetable again.
            if (line.departure == null) {
                LineTimetable timetable = model.getLineTimetable(line.fileName);
                // A missing timetable or a stopIndex past its departures leaves departure null.
                if (timetable != null && line.stopIndex < timetable.departures.size()) {
                    line.departure = timetable.getDeparture(line.stopIndex);
                }
            }
            // Lines still without a departure are left out, and since entries is replaced, later
            // refreshes no longer see them.
            if (line.departure != null) {
                read.add(line);
            }
        }
        // Collections.sort is stable, so lines with the same next time, or all with none left,
        // keep their earlier order.
        Collections.sort(read, new Comparator<BusLine>() {
            public int compare(BusLine a, BusLine b) {
                return Long.compare(next(a), next(b));
            }

            private long next(BusLine line) {
                int time = line.departure.nextTime(minute, dni);
                // A negative time means no departure left that day; Long.MAX_VALUE puts it last.
                // At minute 480, lines due at 485 and none come out as 485 first.
                return time < 0 ? Long.MAX_VALUE : time;
            }
        });
        entries = read;
    }
}
