/*
 * Interns the three day texts of widget rows. idOf returns the list index of an equal triple or
 * appends a new one, and get maps a ScheduleKey's id back to its entry. Entries are never removed,
 * so an id stays valid for the life of the process.
 */
package com.jaltevik;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The departures of a widget row for the working day, Saturday and Sunday: the texts table
 * widgety keeps ("H:MM" parted by spaces, each with its symbol), which the app rewrites from the
 * timetable whenever it loads a city. The widgets read a row's texts through its key
 * (DepartureInfo.getScheduleId, Departure.prepare), with or without a loaded timetable.
 */
public class Schedule {
    /** The schedules met while the app runs; a schedule's id is its place here. */
    private static final ArrayList<Schedule> schedules = new ArrayList<Schedule>();

    /** The texts by ConstJ.dayTypeCode: working day, Saturday, Sunday; empty, never null. */
    public final String[] days;

    private Schedule(String[] days) {
        this.days = days;
    }

    /** The id of the schedule of these texts, the same for equal texts. */
    public static synchronized int idOf(String weekday, String saturday, String sunday) {
        // Nulls become empty strings, so idOf(null, "", null) and idOf("", "", "") return the same
        // id.
        String[] days = {weekday == null ? "" : weekday, saturday == null ? "" : saturday, sunday == null ? "" : sunday};
        for (int i = 0; i < schedules.size(); i++) {
            // Arrays.equals compares the three texts, so each distinct triple is stored only once.
            if (Arrays.equals(schedules.get(i).days, days)) {
                return i;
            }
        }
        schedules.add(new Schedule(days));
        return schedules.size() - 1;
    }

    public static synchronized Schedule get(ScheduleKey key) {
        // An id that idOf did not issue in this process is out of range and throws.
        return schedules.get(key.id);
    }

    /** Names a schedule by the id idOf gave. */
    public static class ScheduleKey {
        public final int id;

        public ScheduleKey(int id) {
            this.id = id;
        }
    }
}
