/*
 * Passes both legs to TrackBase in ride order and also keeps them as named fields, for code that
 * needs the first or second leg directly.
 */
package com.jaltevik;

/**
 * A TR2 route with one change: the second leg leaves from where the first ends.
 */
public class OneChangeTrack extends TrackBase {
    public final TrackSegment firstLeg;
    public final TrackSegment secondLeg;

    public OneChangeTrack(TrackSegment firstLeg, TrackSegment secondLeg, TrackQuery query) {
        super(firstLeg, secondLeg);
        this.firstLeg = firstLeg;
        this.secondLeg = secondLeg;
    }
}
