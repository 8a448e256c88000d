/*
 * Names the three legs of a two-change route, while the base class gets the same legs, in the same
 * order, as its legs array.
 */
package com.jaltevik;

/**
 * A TR2 route with two changes: three legs, each leaving from where the one before ends.
 */
public class TrackItemTwoChanges extends TrackBase {
    public final TrackSegment firstLeg;
    public final TrackSegment secondLeg;
    public final TrackSegment thirdLeg;

    public TrackItemTwoChanges(TrackSegment firstLeg, TrackSegment secondLeg, TrackSegment thirdLeg, TrackQuery query) {
        // legs.length is 3 here, so the result row type is 2.
        super(firstLeg, secondLeg, thirdLeg);
        this.firstLeg = firstLeg;
        this.secondLeg = secondLeg;
        this.thirdLeg = thirdLeg;
    }
}
