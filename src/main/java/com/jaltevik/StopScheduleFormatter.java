/*
 * Builds a stop-list row by giving ScheduleText the line number and destination as the title, plus
 * the pattern and its index.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

/**
 * A row of a stop's line list: the line with its destination and its next departures there.
 */
public class StopScheduleFormatter {
    public static ScheduleText.Entry format(PatternInfo pattern, ConstJ.DNI day, int minute, boolean marks) {
        return ScheduleText.build(pattern.line.number + " → " + pattern.line.details, pattern, pattern.index, day, minute, marks);
    }
}
