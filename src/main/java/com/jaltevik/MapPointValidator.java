/*
 * load and validate each fill the fields when they succeed and report failure through the errors
 * builder, so callers check the boolean before reading stops or point.
 */
package com.jaltevik;

import java.util.ArrayList;

/**
 * One leg of a route as the map screen draws it: its stops with known coordinates in ride order,
 * drawn from startIndex to endIndex, and how many stops were skipped for want of coordinates. Or
 * a single point, such as a found address, which the map shows with the stops around it.
 */
public class MapPointValidator {
    public ArrayList<BusStop> stops = new ArrayList<>();
    public int startIndex;
    public int endIndex;
    public int skipped;
    public GeoPoint point;

    /**
     * False, with the reason added to errors, when no stop of the leg has coordinates. Every
     * caller passes false as the flag, and nothing tells what true would do; it is not read.
     */
    public boolean load(ArrayList<BusStop> legStops, boolean flag, StringBuilder errors) {
        // A fresh list on each call, so loading a second leg drops the first leg's stops.
        stops = new ArrayList<>();
        skipped = 0;
        for (BusStop stop : legStops) {
            // Only the latitude is checked: a NaN latitude counts as a stop without coordinates.
            if (Double.isNaN(stop.latitude)) {
                skipped++;
            } else {
                stops.add(stop);
            }
        }
        startIndex = 0;
        // For example, legStops A (NaN), B, C gives stops [B, C], skipped 1 and a range of 0 to 1.
        // With no located stop, endIndex is -1.
        endIndex = stops.size() - 1;
        if (stops.isEmpty()) {
            errors.append("Brak przystanków o znanej lokalizacji");
            return false;
        }
        return true;
    }

    /**
     * Takes the point (micro-degrees) when it is a place on Earth; otherwise false, with the
     * reason added to errors.
     */
    public boolean validate(int lon, int lat, StringBuilder errors) {
        // The bounds are inclusive: 90,000,000 micro-degrees is 90°, so lat 90000000 passes and
        // 90000001 fails. On failure, point keeps its old value.
        if (Math.abs(lat) > 90000000 || Math.abs(lon) > 180000000) {
            errors.append("Nieprawidłowe współrzędne punktu");
            return false;
        }
        point = new GeoPoint(lat / 1e6, lon / 1e6);
        return true;
    }
}
