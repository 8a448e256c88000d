/*
 * Extends the one-change row holder with five views for the third leg: its line, its start and end
 * stops and their times.
 */
package com.jaltevik;

import android.widget.TextView;

/**
 * A result row with two changes (track_result_item_2_changes): the first two legs' views as in a
 * row with one change, then the third leg's.
 */
public class TwoChangesRowHolder extends OneChangeRowHolder {
    public final TextView busName3;
    public final TextView directionFrom3;
    public final TextView directionTo3;
    public final TextView timeDirectionFrom3;
    public final TextView timeDirectionTo3;

    public TwoChangesRowHolder(TextView departureTime, TextView arrivalTime, TextView busName, TextView directionFrom,
                               TextView directionTo, TextView timeDirectionFrom, TextView timeDirectionTo,
                               TextView busName2, TextView directionFrom2, TextView directionTo2,
                               TextView timeDirectionFrom2, TextView timeDirectionTo2,
                               TextView busName3, TextView directionFrom3, TextView directionTo3,
                               TextView timeDirectionFrom3, TextView timeDirectionTo3) {
        // The first twelve views go to the one-change holder unchanged, so their order must match
        // its constructor's.
        super(departureTime, arrivalTime, busName, directionFrom, directionTo, timeDirectionFrom, timeDirectionTo,
                busName2, directionFrom2, directionTo2, timeDirectionFrom2, timeDirectionTo2);
        // These mirror the second leg's fields, with a 3 in place of the 2.
        this.busName3 = busName3;
        this.directionFrom3 = directionFrom3;
        this.directionTo3 = directionTo3;
        this.timeDirectionFrom3 = timeDirectionFrom3;
        this.timeDirectionTo3 = timeDirectionTo3;
    }
}
