/*
 * Builds and describes a one-line trip for the TR1 route search. create takes the line's timetable
 * and asks the departure at stop idxA for its next time after the search minute plus the start
 * walk. It then goes through the timetable's departures up to idxB, asking each stop for its next
 * time after the previous stop's time, and collects the stops ridden. The finished entry gives
 * HistoryEntry its times for ordering and display, and its stop list for drawing the route on the
 * map. create reads HistoryEntry's static search state, so the search must set that state first.
 */
package com.jaltevik;

import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;

/**
 * A one-leg trip: one line from the start stop to the end stop. Times are minutes after midnight.
 */
public class DirectTrack extends HistoryEntry {
    /** The line's key in TransitDataModel.linesByKey (its timetable entry). */
    public String startLineKey;
    /** The stops ridden, start and end included. */
    public ArrayList<BusStop> stops;

    public DirectTrack(TransitDataModel model, int startIndex, int endIndex, int departureMinutes, int arrivalMinutes,
                       String startLineKey, ArrayList<BusStop> stops, int startWalkMinutes, int endWalkMinutes) {
        super(model);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.departureMinutes = departureMinutes;
        this.arrivalMinutes = arrivalMinutes;
        this.startLineKey = startLineKey;
        this.stops = stops;
        this.startWalkMinutes = startWalkMinutes;
        this.endWalkMinutes = endWalkMinutes;
    }

    /**
     * The next ride of the line from its stop idxA, reached after the start walk, to its stop
     * idxB; null when the line has no further ride that day.
     */
    public static DirectTrack create(TransitDataModel model, String lineId, int idxA, int idxB,
                                     int startWalkDelay, int endWalkDelay) {
        ConstJ.DNI dni = HistoryEntry.currentDayType;
        LineTimetable timetable = model.getLineTimetable(lineId);
        ArrayList<BusStop> stops = new ArrayList<>();
        stops.add(model.stopsById.get(timetable.departures.get(idxA).stopId));

        // A negative start walk counts as zero, so a walk of -3 searches from currentMinutes
        // itself. A negative result here leads to the null return below.
        int at = timetable.departures.get(idxA).nextTime(HistoryEntry.currentMinutes + (startWalkDelay > 0 ? startWalkDelay : 0), dni);
        int dprev = at;
        // Each stop's time is sought from the time at the stop before it, chaining the ride along
        // the line. The loop stops as soon as a stop gives a negative time. When idxB equals idxA
        // the loop doesn't run, so the arrival equals the departure and the track has one stop.
        for (int i = idxA + 1; i <= idxB && dprev >= 0; i++) {
            Departure td = timetable.departures.get(i);
            stops.add(model.stopsById.get(td.stopId));
            dprev = td.nextTime(dprev, dni);
        }
        if (at < 0 || dprev < 0) {
            return null;
        }
        // The two indexes come from looking up the stop objects in allStops, so a stop missing
        // from that list gives -1.
        return new DirectTrack(model, HistoryEntry.allStops.indexOf(stops.get(0)),
                HistoryEntry.allStops.indexOf(stops.get(stops.size() - 1)), at, dprev, lineId, stops,
                startWalkDelay, endWalkDelay);
    }

    @Override
    public int getTotalMinutes() {
        // As DualTrack: from the search time, the start walk not added, the end walk when positive.
        return UtilsCommon.minutesBetween(HistoryEntry.currentMinutes, departureMinutes)
                + UtilsCommon.minutesBetween(departureMinutes, arrivalMinutes) + (endWalkMinutes > 0 ? endWalkMinutes : 0);
    }

    public String getStartName(TransitDataModel model) {
        return model.linesByKey.get(startLineKey).name;
    }

    public void showRoute(int i) {
        MapPointValidator points = new MapPointValidator();
        // The route is posted, labelled with i, only when load returns true; otherwise nothing is
        // shown.
        if (points.load(stops, false, new StringBuilder())) {
            AppState.current.post(new AppCallbacks.Callback(points, null, "Trasa " + i, 1));
        }
    }
}
