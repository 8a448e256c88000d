/*
 * Holds the three header strings that identify a loaded TR2 timetable, unchanged and as strings,
 * exactly as they were passed in.
 */
package com.jaltevik;

/**
 * The version of a loaded .tr2 timetable, from its header: the city code, the date it is valid
 * from (ddMMyy) and its timestamp (yyMMddHHmm, the number the city list's available version is
 * compared with).
 */
public class DataVersion {
    public final String name;
    public final String date;
    public final String timestamp;

    public DataVersion(String name, String date, String timestamp) {
        this.name = name;
        this.date = date;
        this.timestamp = timestamp;
    }
}
