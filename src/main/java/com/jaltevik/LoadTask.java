/*
 * Connects TrackFinder's callbacks to AsyncTask. publishTrack packs a route, its progress, count
 * and query into one publishProgress call, and onProgressUpdate unpacks them in the same order.
 * Only the first query given to execute is searched.
 */
package com.jaltevik;

import android.os.AsyncTask;

/**
 * The TR2 route search task that FavoritesListModel.loadDataAsync starts: TrackFinder runs the
 * query in the background and each route it finds goes to the model (addTrack) on the UI
 * thread. When it ends, the model tells its listener.
 */
public class LoadTask extends AsyncTask<TrackQuery, Object, Void> implements TrackSearchTask {
    public final FavoritesListModel model;

    public LoadTask(FavoritesListModel model) {
        this.model = model;
    }

    @Override
    protected Void doInBackground(TrackQuery... queries) {
        return new TrackFinder(this).process(queries[0]);
    }

    @Override
    public void publishTrack(TrackBase track, int progress, int count, TrackQuery query) {
        // The argument order here must match the casts in onProgressUpdate.
        publishProgress(track, progress, count, query);
    }

    @Override
    protected void onProgressUpdate(Object... found) {
        model.addTrack((TrackBase) found[0], (Integer) found[1], (Integer) found[2], (TrackQuery) found[3]);
    }

    /** Only the model's current search ends its query. */
    @Override
    protected void onPostExecute(Void result) {
        // A task that a newer search has replaced in model.loadTask finishes without touching the
        // model.
        if (model.loadTask == this) {
            model.refreshState();
        }
    }
}
