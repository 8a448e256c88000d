/*
 * Builds a stop-list row for one line through ScheduleText.build: the stop's name and its next
 * departures, taken from the stop's pattern for the line's permanent id.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

/**
 * A row of a line's stop list: the stop at the line's position index and its next departures.
 */
public class LineScheduleFormatter {
    public static ScheduleText.Entry format(boolean marks, LineInfo line, ConstJ.DNI day, int minute, int index, LineFinder stop) {
        return ScheduleText.build(stop.getName(), stop.getTimetable(line.permanentId), index, day, minute, marks);
    }
}
