/*
 * An unchanging TR2 search request: the constructor takes the model's dbFile as the timetable and
 * every other field from its arguments.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;

/**
 * A TR2 route search request (FavoritesListModel.loadDataAsync, TrackFinder): the stops to start
 * and end at, the day, the minute to leave at (forward) or arrive by (backward), which changes
 * count, and the minutes allowed at a change (at least changeTime, at most maxWait).
 */
public class TrackQuery {
    public final Timetable timetable;
    /**
     * Each endpoint carries its walking minutes, which TrackBase takes off the departure or adds
     * to the arrival.
     */
    public final ArrayList<TrackEndpoint> origins;
    public final ArrayList<TrackEndpoint> destinations;
    public final ConstJ.DNI days;
    /**
     * Minutes after midnight of the search day, as the legs' times are.
     */
    public final int searchTime;
    /**
     * true: legs must leave at or after searchTime; false: they must arrive at or before it.
     */
    public final boolean forward;
    /** Routes without a change are always looked for. */
    public final boolean searchDirect = true;
    public final boolean searchOneChange;
    public final boolean searchTwoChanges;
    /**
     * Upper bound, in minutes, on the wait at a change.
     */
    public final int maxWait;
    /**
     * Lower bound, in minutes, on the time at a change.
     */
    public final int changeTime;

    /** The search runs in the model's one background task, multithreaded or not. */
    public TrackQuery(FavoritesListModel model, ArrayList<TrackEndpoint> origins, ArrayList<TrackEndpoint> destinations,
                      ConstJ.DNI days, int searchTime, boolean forward, boolean multithreaded,
                      boolean searchOneChange, boolean searchTwoChanges, int maxWait, int changeTime) {
        // The query keeps the file, not the model, so the search reads its neighbours only from
        // the timetable.
        this.timetable = model.dbFile;
        this.origins = origins;
        this.destinations = destinations;
        this.days = days;
        this.searchTime = searchTime;
        this.forward = forward;
        this.searchOneChange = searchOneChange;
        this.searchTwoChanges = searchTwoChanges;
        this.maxWait = maxWait;
        this.changeTime = changeTime;
    }

    /** The minute the found routes are measured against: the one asked for. */
    public int getReferenceTime() {
        return searchTime;
    }
}
