/*
 * Orders the first stopCount entries of the model's stop array by their distance to a location.
 */
package com.jaltevik;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The TR2 model's stops by distance from a location.
 */
public class NearbyStops {
    /** All stops, nearest first; those without coordinates go last. */
    public static ArrayList<Stop> findNear(FavoritesListModel model, Location location) {
        ArrayList<Stop> result = new ArrayList<Stop>();
        for (int i = 0; i < model.stopCount; i++) {
            Stop stop = (Stop) model.stops[i];
            // updateDistance writes into the model's own Stop objects, so their distance values
            // stay set for this location afterwards.
            stop.updateDistance(location);
            result.add(stop);
        }
        Collections.sort(result, new Comparator<Stop>() {
            public int compare(Stop a, Stop b) {
                // Integer.compare cannot overflow the way subtraction could. Collections.sort is
                // stable, so stops at equal distances keep the model's order.
                return Integer.compare(a.distance, b.distance);
            }
        });
        return result;
    }
}
