/*
 * Builds and describes a two-line journey: ride line A from a start stop to a transfer stop, then
 * ride line B on to the destination. The factory create walks each line's departures from a given
 * index, chaining nextTime calls forward from the current minute plus the start walk. It returns
 * null when any time is missing or the transfer wait exceeds the maximum. It relies on
 * HistoryEntry's static current minute, day type and stop list, and fills that stop list from the
 * model if it is unset. The resulting times feed getTotalMinutes and the time-text getters, and
 * the two stop lists feed showRoute.
 */
package com.jaltevik;

import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;

public class DualTrack extends HistoryEntry {

    /**
     * snapshot of Line Stops when DualTrack was created
     */
    public ArrayList<BusStop> forwardStops;
    /**
     * Stops of the second leg, from the line B boarding stop through each later stop up to idxBd.
     */
    public ArrayList<BusStop> backwardStops;
    /**
     * Arrival minute at the transfer stop, or 0 when the first leg has no further stops.
     */
    public int timeAMinutes;
    /**
     * Departure minute of line B from the transfer stop.
     */
    public int timeBMinutes;
    public String startLineKey;
    public String endLineKey;
    /**
     * Position of the transfer stop in HistoryEntry.allStops; create does not check it, so it can
     * be -1.
     */
    public int stopIndex;

    /**
     * All times are minutes after midnight: tW is the start departure, tA the transfer arrival, tB
     * the line B departure and tF the final arrival; wW and wF are the walking minutes at each
     * end.
     */
    public DualTrack(TransitDataModel model, int sIndex, int stopIndex, int eIndex, int tW, int tA, int tB, int tF,
                      String startLineKey, String endLineKey, ArrayList<BusStop> forwardStops, ArrayList<BusStop> backwardStops,
                      int wW, int wF) {
        super(model);
        this.forwardStops = new ArrayList<>();
        this.startIndex = sIndex;
        this.stopIndex = stopIndex;
        this.endIndex = eIndex;
        this.departureMinutes = tW;
        this.timeAMinutes = tA;
        this.timeBMinutes = tB;
        this.arrivalMinutes = tF;
        this.startLineKey = startLineKey;
        this.endLineKey = endLineKey;
        this.forwardStops = forwardStops;
        this.backwardStops = backwardStops;
        this.startWalkMinutes = wW;
        this.endWalkMinutes = wF;
    }

    /**
     * idxA..idxAd and idxB..idxBd are inclusive index ranges into each line's departures, while
     * stopid and endid only supply the transfer and destination positions in allStops.
     */
    public static DualTrack create(TransitDataModel model, String lineIdA, String lineIdB,
                                   int idxA, int idxAd, int idxB, int idxBd,
                                   int startid, int stopid, int endid,
                                   int startWalkDelay, int endWalkDelay, int minTransfer, int maxTransfer)
            throws NullPointerException {

        ArrayList<BusStop> forwardStops = new ArrayList<>();
        ArrayList<BusStop> backwardStops = new ArrayList<>();

        BusStop startStop = null;
        BusStop transferEndStop = null;

        // The shared stop list is filled from the model only on the first call that finds it null.
        if (HistoryEntry.allStops == null) {
            HistoryEntry.allStops = model.stops;
        }

        ConstJ.DNI dni = HistoryEntry.currentDayType;

        LineTimetable dlA = model.getLineTimetable(lineIdA);
        Departure tA = dlA.departures.get(idxA);
        startStop = model.stopsById.get(startid);

        forwardStops.add(startStop);

        // A negative start walk counts as zero, and a negative result from nextTime is treated as
        // no departure, which aborts the trip.
        int at = tA.nextTime(HistoryEntry.currentMinutes + (startWalkDelay > 0 ? startWalkDelay : 0), dni);
        int dprev = at;
        // arrival at the transfer stop; stays 0 when the first leg has no further stops
        int transferArrival = 0;

        if (at < 0) {
            return null;
        }

        for (int i = idxA + 1; i <= idxAd; i++) {
            Departure td = dlA.departures.get(i);

            forwardStops.add(model.stopsById.get(td.stopId));

            // Each later stop is searched from the previous stop's time, so the times chain along
            // the line.
            dprev = td.nextTime(dprev, dni);

            if (dprev < 0) {
                return null;
            }

            transferArrival = dprev;
        }

        LineTimetable dlB = model.getLineTimetable(lineIdB);


        int bt = -1;
        int dt = 0;

        Departure tB = dlB.departures.get(idxB);
        transferEndStop = model.stopsById.get(tB.stopId);

        backwardStops.add(transferEndStop);

        // The line B departure is searched no earlier than arrival plus minTransfer; for example,
        // an arrival at 600 with minTransfer 3 searches from 603.
        bt = tB.nextTime(transferArrival + minTransfer, dni);

        if (bt < 0) {
            return null;
        }

        // A connection whose gap from arrival to line B departure is longer than maxTransfer is
        // rejected.
        if (UtilsCommon.minutesBetween(transferArrival, bt) > maxTransfer) {
            return null;
        }

        dprev = bt;


        // When idxBd is not past idxB this loop does not run, so dt and the final arrival stay 0.
        for (int i = idxB + 1; i <= idxBd; i++) {

            Departure td = dlB.departures.get(i);
            dt = td.nextTime(dprev, dni);

            if (dt < 0) {
                return null;
            }

            backwardStops.add(model.stopsById.get(td.stopId));

            dprev = dt;
        }


        /// Get Track Stop objects from preset stop list

        int s1 = HistoryEntry.allStops.indexOf(startStop);
        int s2 = HistoryEntry.allStops.indexOf(model.stopsById.get(stopid));
        int s3 = HistoryEntry.allStops.indexOf(model.stopsById.get(endid));

        // Only the start and end positions are checked; a missing transfer stop gives stopIndex
        // -1.
        if (s1 < 0 || s3 < 0) {
            throw new RuntimeException("TrackDual factory index -1 " + startStop.name);
        }


        return new DualTrack(model, s1, s2, s3, at, transferArrival, bt, dt, lineIdA, lineIdB,
                forwardStops, backwardStops, startWalkDelay, endWalkDelay);
    }

    @Override
    public int getTotalMinutes() {
        int toDeparture = 0, rideA = 0, transferWait = 0, rideB = 0;

        // Each segment wraps past midnight. Current 1430 and departure 10 give 1440 - 1430 + 10 =
        // 20; equal times give 0. The start walk is not added, and the end walk is added only when
        // positive.
        toDeparture = (HistoryEntry.currentMinutes <= departureMinutes) ? departureMinutes - HistoryEntry.currentMinutes : 1440 - HistoryEntry.currentMinutes + departureMinutes;
        rideA = (departureMinutes <= timeAMinutes) ? timeAMinutes - departureMinutes : 1440 - departureMinutes + timeAMinutes;
        transferWait = (timeAMinutes <= timeBMinutes) ? timeBMinutes - timeAMinutes : 1440 - timeAMinutes + timeBMinutes;
        rideB = (timeBMinutes <= arrivalMinutes) ? (arrivalMinutes - timeBMinutes) : arrivalMinutes + (1440 - timeBMinutes);

        return toDeparture + rideA + transferWait + rideB + (endWalkMinutes > 0 ? endWalkMinutes : 0);
    }

    public String getStartName(TransitDataModel model) {

        BusLine2 line = model.linesByKey.get(startLineKey);

        return line.name;

    }

    public String getEndName(TransitDataModel model) {
        BusLine2 line = model.linesByKey.get(endLineKey);
        return line.name;

    }

    /**
     * Hours are not padded and minutes are padded to two digits; for example, 545 gives "9:05".
     */
    public String getTimeAText() {
        return (timeAMinutes / 60) + ":" + ((timeAMinutes % 60 < 10) ? "0" : "") + (timeAMinutes % 60);
    }

    public int getStopIndex() {
        return this.stopIndex;
    }

    public String getTimeBText() {
        return (timeBMinutes / 60) + ":" + ((timeBMinutes % 60 < 10) ? "0" : "") + (timeBMinutes % 60);
    }

    /**
     * Copies both stop lists and loads each into a MapPointValidator, posting one map callback
     * titled with i and name only when both loads succeed.
     */
    public void showRoute(int i, String name) {

        ArrayList<BusStop> stops = new ArrayList<>();

        for (int x = 0; x < forwardStops.size(); x++) {
            stops.add(forwardStops.get(x));
        }

        MapPointValidator forwardPoints = new MapPointValidator();
        StringBuilder sb = new StringBuilder();

        if (forwardPoints.load(stops, false, sb)) {

            ArrayList<BusStop> stops2 = new ArrayList<>();

            for (int x = 0; x < backwardStops.size(); x++) {
                stops2.add(backwardStops.get(x));
            }

            MapPointValidator backwardPoints = new MapPointValidator();

            if (backwardPoints.load(stops2, false, sb)) {

                // The skipped counts from both legs are summed into one note appended to the
                // shared builder.
                if (forwardPoints.skipped + backwardPoints.skipped > 0) {
                    sb.append("Pominięto " + (forwardPoints.skipped + backwardPoints.skipped) + " przystanków o nieznanej lokalizacji");
                }

                AppCallbacks.Callback callback = new AppCallbacks.Callback(forwardPoints, backwardPoints,
                        "Trasa " + i + " " + name, 2);

                AppState.current.post(callback);
            }
        }


    }
}
