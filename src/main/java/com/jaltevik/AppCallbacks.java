/*
 * Callbacks from the timetable models to the screen that owns them: change notices for each kind
 * of data, progress, errors, logging, database access and the request to show a route on the map.
 * Callback bundles one map request; its first four fields are fixed at construction, while stop
 * and line are set afterwards, and only for the TR2 map.
 */
package com.jaltevik;

import android.database.Cursor;

/**
 * The listener of the timetable models: the screen that owns the model (MainActivity, or a screen
 * that takes the TR1 model's listener over for a while) hears of changed data through it, and the
 * models run their SQL through it.
 */
public interface AppCallbacks {
    void execSql(String sql, String[] args);

    Cursor rawQuery(String sql, String[] args);

    void onFavoritesChanged();

    void onLinesChanged();

    void onStopsChanged();

    void onHistoryChanged();

    void onRefreshRequested();

    /** Load progress, 0 to 10000. */
    void onProgress(int progress);

    /** The stop coordinates could not be read on this device. */
    void onCoordinatesLoadError();

    void deleteCityFile(int cityId);

    void onDbVersionChanged(int cityId);

    void log(String msg);

    /** Show a route on the map screen. */
    void openMap(Callback callback);

    /** A route for the map screen: one or two legs, its title and the map mode. */
    class Callback {
        public final MapPointValidator data;
        public final MapPointValidator extraData;
        public final String title;
        public final int mode;
        /** For the TR2 map (MyMapActivity2's selectedStop, selectedTrack): the stop or line it shows. */
        public Stop stop;
        /**
         * Set after construction, like stop; the constructor leaves both null.
         */
        public LineInfo line;

        public Callback(MapPointValidator data, MapPointValidator extraData, String title, int mode) {
            this.data = data;
            this.extraData = extraData;
            this.title = title;
            this.mode = mode;
        }
    }
}
