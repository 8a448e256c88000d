package com.jaltevik;

import android.os.AsyncTask;

/**
 * The TR2 route search task that FavoritesListModel.loadDataAsync starts. Declared here only as
 * far as the model needs it; the search itself comes with the route search. When it ends, the
 * model tells its listener.
 */
public class LoadTask extends AsyncTask<TrackQuery, Void, Void> {
    public final FavoritesListModel model;

    public LoadTask(FavoritesListModel model) {
        this.model = model;
    }

    @Override
    protected Void doInBackground(TrackQuery... queries) {
        return null;
    }

    /** Only the model's current search ends its query. */
    @Override
    protected void onPostExecute(Void result) {
        if (model.loadTask == this) {
            model.refreshState();
        }
    }
}
