package com.jaltevik;

/**
 * A route the TR2 route search found, as the search hands it to the model (ByteUtils.startQuery):
 * a TrackBase.
 */
public interface QuerySource {
}
