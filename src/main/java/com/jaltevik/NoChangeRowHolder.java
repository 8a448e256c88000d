/*
 * Caches the seven text views of a no-change result row so the list binds a route to them without
 * looking them up again. OneChangeRowHolder extends it with a second leg's views.
 */
package com.jaltevik;

import android.widget.TextView;

/**
 * The views of a route search result row without a change (track_result_item_0_changes): the
 * route's departure and arrival, and its leg's line, direction, and start and end with their times.
 */
public class NoChangeRowHolder {
    public final TextView departureTime;
    public final TextView arrivalTime;
    public final TextView busName;
    public final TextView directionFrom;
    public final TextView directionTo;
    public final TextView timeDirectionFrom;
    public final TextView timeDirectionTo;

    /**
     * The arguments follow the field order, and the subclass passes its first seven straight
     * through. The final fields keep a holder tied to the views it was built with.
     */
    public NoChangeRowHolder(TextView departureTime, TextView arrivalTime, TextView busName, TextView directionFrom,
                             TextView directionTo, TextView timeDirectionFrom, TextView timeDirectionTo) {
        this.departureTime = departureTime;
        this.arrivalTime = arrivalTime;
        this.busName = busName;
        this.directionFrom = directionFrom;
        this.directionTo = directionTo;
        this.timeDirectionFrom = timeDirectionFrom;
        this.timeDirectionTo = timeDirectionTo;
    }
}
