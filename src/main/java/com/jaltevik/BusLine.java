/*
 * A plain mutable record. The constructor fills the name, direction, timetable file, stop position
 * and on-request flag; departure stays null until the caller sets it.
 */
package com.jaltevik;

/**
 * One line calling at a stop (a row of TransportDatabase.queryStopTimes), with its departures
 * there.
 */
public class BusLine {
    public String lineName;
    public String direction;
    public String fileName;
    /** The stop's position on the line, which is also its row in the line's timetable. */
    public int stopIndex;
    public boolean onRequest;
    public Departure departure;

    public BusLine(String lineName, String direction, String fileName, int stopIndex, boolean onRequest) {
        this.lineName = lineName;
        this.direction = direction;
        this.fileName = fileName;
        this.stopIndex = stopIndex;
        this.onRequest = onRequest;
    }
}
