/*
 * find builds the legs of one line between two stops: it pairs every pattern of the start stop
 * with every later pattern of the end stop on that line, walks the line's cached trips, and makes
 * a segment for each trip that calls at both and runs on the day or the day before. A segment
 * keeps only stop indexes and a shift; its times are read from the trip when asked, moved 1440
 * minutes earlier for a trip of the day before. find filters by those times and sorts by
 * departure.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One leg of a TR2 route: a trip of a line direction from one of its stops to a later one, with
 * the minutes walked to the first stop and from the last (none at a change). Times are minutes
 * after midnight of the search day; a trip of the day before counts a day (1440) less.
 */
public class TrackSegment {
    public final Trip trip;
    public final Stop from;
    public final Stop to;
    public final int startOffset;
    public final int endOffset;
    private final int startIndex;
    private final int endIndex;
    /**
     * 0 for a trip of the search day, -1440 for one of the day before.
     */
    private final int shift;

    public TrackSegment(Trip trip, Stop from, Stop to, int startIndex, int endIndex, int shift, int startOffset, int endOffset) {
        this.trip = trip;
        this.from = from;
        this.to = to;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.shift = shift;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    /**
     * The legs of the line direction from one stop to the other on the day, by departure: those
     * leaving from at or after time (forward), or reaching to at or before it (backward). mode
     * picks the trips: 1 those of the day, 0 those of the day before (past midnight they reach
     * into the day), 2 both. The trips come from the model's cache of the timetable's file.
     */
    public static List<TrackSegment> find(Timetable timetable, Line line, Stop from, Stop to, ConstJ.DNI days, int time,
                                          boolean forward, int startOffset, int endOffset, int mode) {
        ArrayList<TrackSegment> result = new ArrayList<TrackSegment>();
        for (PatternInfo start : from.patterns) {
            for (PatternInfo end : to.patterns) {
                // A stop may sit in several patterns of the line, so one trip can give more than
                // one segment here.
                if (start.line != line || end.line != line || end.index <= start.index) {
                    continue;
                }
                for (Trip trip : DataCache.getTrips(start.line)) {
                    // -1 marks a stop the trip skips, so such a trip cannot serve this leg.
                    if (trip.times[start.index] < 0 || trip.times[end.index] < 0) {
                        continue;
                    }
                    // mode 1 or 2 takes the day's trips, mode 0 or 2 those of the day before; with
                    // mode 2 a trip running on both days gives two segments, 1440 minutes apart.
                    if (mode != 0 && trip.runsOn(days)) {
                        addIfInTime(result, new TrackSegment(trip, from, to, start.index, end.index, 0, startOffset, endOffset), time, forward);
                    }
                    if (mode != 1 && trip.runsOn(ConstJ.previousDay(days))) {
                        // A previous-day time of 1450 becomes 10 on the search day.
                        addIfInTime(result, new TrackSegment(trip, from, to, start.index, end.index, -24 * 60, startOffset, endOffset), time, forward);
                    }
                }
            }
        }
        // Ascending departure, so the earliest leg comes first whatever pattern or day it came
        // from.
        Collections.sort(result, new Comparator<TrackSegment>() {
            public int compare(TrackSegment a, TrackSegment b) {
                return a.getDepartureTime() - b.getDepartureTime();
            }
        });
        return result;
    }

    private static void addIfInTime(List<TrackSegment> result, TrackSegment segment, int time, boolean forward) {
        // Walks are not counted here: with time 420 forward, a leg leaving at 419 is left out and
        // one leaving at 420 kept.
        if (forward ? segment.getDepartureTime() >= time : segment.getArrivalTime() <= time) {
            result.add(segment);
        }
    }

    /** The position of from in the line direction. */
    public int getStartIndex() {
        return startIndex;
    }

    /** The position of to in the line direction. */
    public int getEndIndex() {
        return endIndex;
    }

    public LineInfo getLine() {
        return trip.line;
    }

    /** Leaves from. */
    public int getDepartureTime() {
        return trip.times[startIndex] + shift;
    }

    /** Reaches to. */
    public int getArrivalTime() {
        return trip.times[endIndex] + shift;
    }

    /** Whether the leg calls at the stop, from and to included. */
    public boolean passes(Stop stop) {
        // Scans the ride from startIndex to endIndex and skips the stops the trip does not call
        // at.
        for (int i = startIndex; i <= endIndex; i++) {
            if (trip.line.stops[i] == stop && trip.times[i] >= 0) {
                return true;
            }
        }
        return false;
    }
}
