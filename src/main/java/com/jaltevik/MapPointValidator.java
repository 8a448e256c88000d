package com.jaltevik;

import java.util.ArrayList;

/**
 * One leg of a route as the map screen draws it: its stops with known coordinates in ride order,
 * drawn from startIndex to endIndex, and how many stops were skipped for want of coordinates.
 */
public class MapPointValidator {
    public ArrayList<BusStop> stops = new ArrayList<>();
    public int startIndex;
    public int endIndex;
    public int skipped;

    /**
     * False, with the reason added to errors, when no stop of the leg has coordinates. Every
     * caller passes false as the flag, and nothing tells what true would do; it is not read.
     */
    public boolean load(ArrayList<BusStop> legStops, boolean flag, StringBuilder errors) {
        stops = new ArrayList<>();
        skipped = 0;
        for (BusStop stop : legStops) {
            if (Double.isNaN(stop.latitude)) {
                skipped++;
            } else {
                stops.add(stop);
            }
        }
        startIndex = 0;
        endIndex = stops.size() - 1;
        if (stops.isEmpty()) {
            errors.append("Brak przystanków o znanej lokalizacji");
            return false;
        }
        return true;
    }
}
