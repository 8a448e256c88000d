/*
 * Reads one line direction's timetable text into Departure objects, one per stop row, and looks
 * them up by position or by stop name. parse fills the list from the reader, and findStopTime maps
 * each departure's stopId through the model's stopsById to compare names.
 */
package com.jaltevik;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The timetable of one line in one direction, read from its zip entry (linia.nazwapliku): one
 * Departure per stop, in ride order.
 */
public class LineTimetable {
    public ArrayList<Departure> departures = new ArrayList<Departure>();

    /**
     * One row per stop, TAB-separated: stop number, 1 when the stop is on request (else 0), then
     * the working day, Saturday and Sunday departures. Blank rows and rows starting with '#' are
     * skipped. The reader is closed.
     */
    public static LineTimetable parse(BufferedReader reader, TransitDataModel model) {
        LineTimetable timetable = new LineTimetable();
        try {
            try {
                String row;
                while ((row = reader.readLine()) != null) {
                    if (row.trim().length() == 0 || row.startsWith("#")) {
                        continue;
                    }
                    // The -1 limit keeps trailing empty fields, so a row with an empty Sunday
                    // column still has its fifth field: "12\t0\t5:00\t\t" splits into five fields.
                    String[] fields = row.split("\t", -1);
                    Departure departure = new Departure(model, Integer.parseInt(fields[0].trim()), "1".equals(fields[1].trim()));
                    // Only the day columns that are present get set: "12\t0\t5:00" has three
                    // fields, so only day 0 is set and the other two stay as the Departure
                    // constructor left them.
                    for (int day = 0; day < 3 && day + 2 < fields.length; day++) {
                        departure.setDay(day, fields[day + 2]);
                    }
                    timetable.departures.add(departure);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            model.logMessage("LineTimetable.parse " + e);
        }
        return timetable;
    }

    public Departure getDeparture(int index) {
        return departures.get(index);
    }

    /** The departures at the first stop of that name, or null when the line has no such stop. */
    public Departure findStopTime(TransitDataModel model, String stopName) {
        for (Departure departure : departures) {
            // Departures whose stopId the model does not know are skipped.
            BusStop stop = model.stopsById.get(departure.stopId);
            if (stop != null && stop.name.equals(stopName)) {
                return departure;
            }
        }
        return null;
    }
}
