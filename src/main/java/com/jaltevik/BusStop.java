/*
 * A TR1 stop with optional coordinates and a distance. The constructor and setCoordinates
 * increment two static counters shared by all stops, so together they tell how many of the stops
 * made so far have a place on the map. Until setCoordinates runs, latitude and longitude are NaN
 * and point and points are null.
 */
package com.jaltevik;

import android.location.Location;

import com.jaltevik.trcommon.UtilsCommon;

import java.util.ArrayList;

/**
 * A TR1 stop of the city's stop dictionary (slownikprzystankow), id being its number there.
 */
public class BusStop {
    /** Stops made since the last reset. */
    public static int stopCounter = 0;
    /** Of those, the stops with known coordinates. */
    public static int locatedStopCounter = 0;

    public String name;
    public int id;
    public boolean favorite;
    /** Metres from the last location given to updateDistance; Integer.MAX_VALUE when unknown. */
    public int distance = Integer.MAX_VALUE;
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    /** The stop's place on the map; null when unknown. */
    public GeoPoint point;
    /** The places of the stop's posts; przystankiwsp.txt gives one, the stop's own. */
    public ArrayList<GeoPoint> points;

    public BusStop(String name, int id, boolean favorite) {
        this.name = name;
        this.id = id;
        this.favorite = favorite;
        stopCounter++;
    }

    /** The name in lower case without Polish accents, so "lodz" finds "Łódź". */
    public String searchText() {
        return UtilsCommon.transliterate(name).toLowerCase();
    }

    /** "latitude longitude" in degrees, as in przystankiwsp.txt. */
    public void setCoordinates(String coords) {
        // The text is split on any run of whitespace after trimming: "51.7592 19.4560" gives
        // latitude 51.7592 and longitude 19.4560. Fewer than two parts, or a part that is not a
        // number, throws.
        String[] parts = coords.trim().split("\\s+");
        latitude = Double.parseDouble(parts[0]);
        longitude = Double.parseDouble(parts[1]);
        point = new GeoPoint(latitude, longitude);
        points = new ArrayList<GeoPoint>();
        points.add(point);
        locatedStopCounter++;
    }

    public void updateDistance(Location loc) {
        // A NaN latitude means setCoordinates never ran; the distance is then Integer.MAX_VALUE
        // and loc is not read.
        if (Double.isNaN(latitude)) {
            distance = Integer.MAX_VALUE;
        } else {
            float[] result = new float[1];
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), latitude, longitude, result);
            distance = Math.round(result[0]);
        }
    }
}
