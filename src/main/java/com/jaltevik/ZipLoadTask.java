/*
 * doInBackground takes a TrackSearchRequest, sets the HistoryEntry statics from it and keeps only
 * the lines whose timetable the model has loaded. It then tries every start stop with every end
 * stop: along each line's departure list it finds the start, then every later stop, publishing a
 * direct trip where that stop is the end and, with changes on, pairing it as a change stop with
 * every other line that reaches it before the end. Each non-null trip goes through publishProgress
 * to the UI thread, where it joins the model's history.
 */
package com.jaltevik;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * The TR1 route search that TransitDataModel.executeTask starts with a TrackSearchRequest. It
 * finds, for each start and end stop, the next ride of each line joining them and, when changes
 * are allowed, of each pair of lines meeting at a change stop (DualTrack.create), and adds each
 * trip to the model's history as it is found. The model's listener hears onHistoryChanged after
 * each trip and onRefreshRequested when the search is over.
 */
public class ZipLoadTask extends AsyncTask<Object, HistoryEntry, TransitDataModel> {
    public TransitDataModel model;

    @Override
    protected TransitDataModel doInBackground(Object... params) {
        TrackSearchRequest request = (TrackSearchRequest) params[0];
        model = request.model;
        // These are static, so every HistoryEntry shares them; they must be set before any trip is
        // created below.
        HistoryEntry.allStops = model.stops;
        HistoryEntry.currentMinutes = request.minute;
        HistoryEntry.currentDayType = request.dayType;

        ArrayList<BusLine2> lines = new ArrayList<>();
        ArrayList<ArrayList<Departure>> stopsOf = new ArrayList<>();
        for (BusLine2 line : model.lines) {
            LineTimetable timetable = model.getLineTimetable(line.fileName);
            // Lines without a loaded timetable are dropped, and lines and stopsOf stay aligned by
            // index.
            if (timetable != null) {
                lines.add(line);
                stopsOf.add(timetable.departures);
            }
        }

        // Cancellation is checked only once per start stop, so the stop at hand is always searched
        // to the end.
        for (int s = 0; s < request.from.length && !isCancelled(); s++) {
            int startWalk = walk(request.fromMinutes, s);
            for (int e = 0; e < request.to.length; e++) {
                int endWalk = walk(request.toMinutes, e);
                for (int a = 0; a < lines.size(); a++) {
                    ArrayList<Departure> lineA = stopsOf.get(a);
                    for (int idxA = 0; idxA < lineA.size(); idxA++) {
                        if (lineA.get(idxA).stopId != request.from[s]) {
                            continue;
                        }
                        // Every later position on line A is a candidate end or change; a stop
                        // listed twice after idxA gives a trip for each.
                        for (int idxAd = idxA + 1; idxAd < lineA.size(); idxAd++) {
                            if (lineA.get(idxAd).stopId == request.to[e]) {
                                publish(DirectTrack.create(model, lines.get(a).fileName, idxA, idxAd, startWalk, endWalk));
                            }
                            if (!request.changes) {
                                continue;
                            }
                            // line A to the change stop at idxAd, then line B from its idxB to the end at idxBd
                            int change = lineA.get(idxAd).stopId;
                            for (int b = 0; b < lines.size(); b++) {
                                ArrayList<Departure> lineB = stopsOf.get(b);
                                // Line A is never paired with itself.
                                if (b == a) {
                                    continue;
                                }
                                for (int idxBd = 1; idxBd < lineB.size(); idxBd++) {
                                    if (lineB.get(idxBd).stopId != request.to[e]) {
                                        continue;
                                    }
                                    // The change stop must come before the end on line B: B
                                    // listing the change at 2 and the end at 5 gives idxB 2, idxBd
                                    // 5.
                                    for (int idxB = 0; idxB < idxBd; idxB++) {
                                        if (lineB.get(idxB).stopId == change) {
                                            publish(DualTrack.create(model, lines.get(a).fileName, lines.get(b).fileName,
                                                    idxA, idxAd, idxB, idxBd, request.from[s], change, request.to[e],
                                                    startWalk, endWalk, request.changeTime, request.maxChangeTime));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return model;
    }

    /** The walk to or from the stop at i; none when its group gave no minutes (a place on the map). */
    private static int walk(int[] minutes, int i) {
        // fromMinutes {3, 5} gives 5 for i = 1, and 0 for i = 2 or for a null array.
        return minutes != null && i < minutes.length ? minutes[i] : 0;
    }

    private void publish(HistoryEntry track) {
        if (track != null) {
            // create returns null where no trip fits, and such nulls are dropped here.
            publishProgress(track);
        }
    }

    @Override
    protected void onProgressUpdate(HistoryEntry... tracks) {
        // Runs on the UI thread, one trip per call, so the history grows while the search goes on.
        model.addHistoryEntry(tracks[0]);
        model.listener.onHistoryChanged();
    }

    @Override
    protected void onPostExecute(TransitDataModel model) {
        // AsyncTask calls this with the model doInBackground returned, and only when the task was
        // not cancelled.
        model.listener.onRefreshRequested();
    }
}
