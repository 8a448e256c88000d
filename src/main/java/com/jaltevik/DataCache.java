/*
 * Memoizes the trips of each TR2 line direction, read from the bound source's file the first time
 * they are asked for. Access is synchronized on the class, and source must be bound before the
 * first call.
 */
package com.jaltevik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The trips of the TR2 model's line directions, read from its file the first time they are
 * asked for. The model binds itself (ByteUtils.bindHandler); a new file clears the cache.
 */
public class DataCache {
    public static ByteUtils source;
    private static final HashMap<LineInfo, List<Trip>> trips = new HashMap<LineInfo, List<Trip>>();

    /** The line direction's trips in file order; none when the file cannot be read. */
    public static synchronized List<Trip> getTrips(LineInfo line) {
        List<Trip> result = trips.get(line);
        if (result == null) {
            result = new ArrayList<Trip>(line.tripCount);
            BinaryInput input = null;
            try {
                input = source.dbFile.openInput();
                // Trip blocks are addressed from the header's offset1: with offset1 1000 and
                // tripStart 240, the read starts at byte 1240.
                input.seek(source.header.offset1 + line.tripStart);
                for (int i = 0; i < line.tripCount; i++) {
                    result.add(Trip.read(input, line, line.firstTripId + i));
                }
            } catch (Exception e) {
                source.logMessage("tr2 trips of " + line.number + ": " + e);
                // Trips read before the failure are dropped, so callers get either every trip or
                // none; the empty list is then cached until clear().
                result.clear();
            } finally {
                if (input != null) {
                    input.close();
                }
            }
            trips.put(line, result);
        }
        return result;
    }

    public static synchronized void clear() {
        trips.clear();
    }
}
