/*
 * A value key of two trip ids for the one-change routes: the same ids in the same order make equal
 * keys.
 */
package com.jaltevik;

/**
 * The trips of a one-change route (Trip.id, first leg first), so that a route reached through
 * several endpoints or lines is taken once.
 */
public class TrackPairKey {
    public final int first;
    public final int second;

    public TrackPairKey(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public static TrackPairKey of(int first, int second) {
        return new TrackPairKey(first, second);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackPairKey && ((TrackPairKey) o).first == first && ((TrackPairKey) o).second == second;
    }

    @Override
    public int hashCode() {
        // Order matters: (1, 2) hashes to 33 and (2, 1) to 63.
        return 31 * first + second;
    }
}
