/*
 * Extends the no-change row holder with the second leg's five views: the line name, the direction
 * ends and their times. The departure and arrival views stay shared for the whole route.
 */
package com.jaltevik;

import android.widget.TextView;

/**
 * A result row with one change (track_result_item_1_change): the first leg's views as in a row
 * without a change, then the second leg's.
 */
public class OneChangeRowHolder extends NoChangeRowHolder {
    public final TextView busName2;
    public final TextView directionFrom2;
    public final TextView directionTo2;
    public final TextView timeDirectionFrom2;
    public final TextView timeDirectionTo2;

    public OneChangeRowHolder(TextView departureTime, TextView arrivalTime, TextView busName, TextView directionFrom,
                              TextView directionTo, TextView timeDirectionFrom, TextView timeDirectionTo,
                              TextView busName2, TextView directionFrom2, TextView directionTo2,
                              TextView timeDirectionFrom2, TextView timeDirectionTo2) {
        // The first seven arguments are the first leg's views and the route's times, handed up
        // unchanged. The last five, suffixed 2, belong to the second leg.
        super(departureTime, arrivalTime, busName, directionFrom, directionTo, timeDirectionFrom, timeDirectionTo);
        this.busName2 = busName2;
        this.directionFrom2 = directionFrom2;
        this.directionTo2 = directionTo2;
        this.timeDirectionFrom2 = timeDirectionFrom2;
        this.timeDirectionTo2 = timeDirectionTo2;
    }
}
