package com.jaltevik;

/**
 * A line direction as the TR2 route search (TrackFinder) meets it at a stop (Stop.getLines) and
 * rides it (TrackSegment): the model's LineInfo.
 */
public interface Line {
}
