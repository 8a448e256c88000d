package com.jaltevik;

/**
 * A route the TR2 route search found, as the search hands it to the model (ByteUtils.addTrack):
 * a TrackBase.
 */
public interface QuerySource {
}
