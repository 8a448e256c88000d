/*
 * Carries the single segment of a route: the same segment goes to TrackBase and is kept as
 * firstLeg for callers that want it by that name.
 */
package com.jaltevik;

/**
 * A TR2 route without a change: one leg.
 */
public class SingleChangeTrack extends TrackBase {
    public final TrackSegment firstLeg;

    public SingleChangeTrack(TrackSegment firstLeg, TrackQuery query) {
        super(firstLeg);
        this.firstLeg = firstLeg;
    }
}
