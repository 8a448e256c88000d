/*
 * Base of the TR2 route types: it holds the legs and derives the whole route's times, share text
 * and title from them.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

/**
 * A route the TR2 route search found: one, two or three legs (no, one or two changes), kept in
 * the model's pending list. It leaves at the first leg's departure less the walk to its stop, and
 * arrives when the walk from the last leg's stop ends.
 */
public abstract class TrackBase implements QuerySource {
    /** The legs in ride order. */
    public final TrackSegment[] legs;

    protected TrackBase(TrackSegment... legs) {
        this.legs = legs;
    }

    public int getDepartureTime() {
        // Walk included: a first leg leaving at minute 420 with a 3-minute walk to its stop gives
        // 417.
        return legs[0].getDepartureTime() - legs[0].startOffset;
    }

    public int getArrivalTime() {
        TrackSegment last = legs[legs.length - 1];
        // A last leg reaching its stop at 460 with a 5-minute walk on gives 465.
        return last.getArrivalTime() + last.endOffset;
    }

    public String getDepartureTimeText() {
        return ConstJ.formatTime(getDepartureTime());
    }

    public String getArrivalTimeText() {
        return ConstJ.formatTime(getArrivalTime());
    }

    /** A leg a row, e.g. "Linia 1: Dworzec 7:00 - Rynek 7:04". */
    public String getShareText() {
        StringBuilder sb = new StringBuilder();
        for (TrackSegment leg : legs) {
            // The newline goes before every leg but the first; the times here are the leg's own
            // ride times, without the walks.
            sb.append(sb.length() > 0 ? "\n" : "").append("Linia ").append(leg.getLine().number).append(": ")
                    .append(leg.from.getName()).append(" ").append(ConstJ.formatTime(leg.getDepartureTime())).append(" - ")
                    .append(leg.to.getName()).append(" ").append(ConstJ.formatTime(leg.getArrivalTime()));
        }
        return sb.toString();
    }

    /** The map's title: the lines ridden, e.g. "Trasa (1 + 2)". */
    public String getTitle() {
        StringBuilder sb = new StringBuilder();
        for (TrackSegment leg : legs) {
            // The separator goes between lines only, so one leg gives "Trasa (1)".
            sb.append(sb.length() > 0 ? " + " : "").append(leg.getLine().number);
        }
        return "Trasa (" + sb + ")";
    }
}
