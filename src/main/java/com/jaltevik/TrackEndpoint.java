/*
 * Pairs a TR2 start or end stop with its walking minutes; the one-argument constructor means no
 * walk.
 */
package com.jaltevik;

/**
 * A stop a TR2 route search may start or end at, with the minutes walked to it or from it (the
 * stop's minutes in its group; none for a single stop).
 */
public class TrackEndpoint {
    public final Stop stop;
    public final int offset;

    public TrackEndpoint(Stop stop) {
        this(stop, 0);
    }

    public TrackEndpoint(Stop stop, int offset) {
        this.stop = stop;
        this.offset = offset;
    }
}
