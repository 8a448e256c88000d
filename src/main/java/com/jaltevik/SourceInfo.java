/*
 * Holds the three texts of a .tr2 timetable's source as read-only fields, set once in the
 * constructor and never changed afterwards, so screens showing the timetable info can read them
 * from any place.
 */
package com.jaltevik;

/**
 * Who prepared a .tr2 timetable and what else its maker says about it (shown in the timetable
 * info).
 */
public class SourceInfo {
    public final String title;
    public final String details;
    public final String remarks;

    public SourceInfo(String title, String details, String remarks) {
        this.title = title;
        this.details = details;
        this.remarks = remarks;
    }
}
