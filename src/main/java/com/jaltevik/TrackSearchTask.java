/*
 * Where the TR2 search delivers each found route and checks whether to stop.
 */
package com.jaltevik;

/**
 * What the TR2 route search (TrackFinder) hands each route it finds to, and asks whether to go
 * on: the model's LoadTask.
 */
public interface TrackSearchTask {
    /** A route found for the query; progress is the percentage of the current pass done. */
    void publishTrack(TrackBase track, int progress, int count, TrackQuery query);

    /**
     * true once the task has been cancelled.
     */
    boolean isCancelled();
}
