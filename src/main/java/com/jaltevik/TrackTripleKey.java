/*
 * A value key of three trip ids, in leg order, for the two-change routes already taken.
 */
package com.jaltevik;

/**
 * The trips of a two-change route (Trip.id, first leg first), so that a route reached through
 * several endpoints or lines is taken once.
 */
public class TrackTripleKey {
    public final int first;
    public final int second;
    public final int third;

    public TrackTripleKey(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /** Null when a trip comes twice: no route rides one trip in two legs. */
    public static TrackTripleKey of(int first, int second, int third) {
        // Any two equal ids, first and third included, give no key: of(5, 8, 5) is null, so
        // callers must handle null.
        if (first == second || second == third || first == third) {
            return null;
        }
        return new TrackTripleKey(first, second, third);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TrackTripleKey)) {
            return false;
        }
        TrackTripleKey k = (TrackTripleKey) o;
        return k.first == first && k.second == second && k.third == third;
    }

    @Override
    public int hashCode() {
        // Order-sensitive like the pair key: (1, 2, 3) hashes to (31 + 2) * 31 + 3 = 1026.
        return (31 * first + second) * 31 + third;
    }
}
