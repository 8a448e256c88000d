/*
 * Extends BaseListener with six trip callbacks (add, remove, update, select, clear, reset), each
 * receiving a TripEvent.
 */
package com.jaltevik;

public interface TripListener extends BaseListener {

    public void onAdded(TripEvent tripEvent);

    public void onRemoved(TripEvent tripEvent);

    public void onUpdated(TripEvent tripEvent);

    public void onSelected(TripEvent tripEvent);

    public void onCleared(TripEvent tripEvent);

    public void onReset(TripEvent tripEvent);
}
