package com.jaltevik;

/**
 * A route the TR2 route search found, as the search hands it to the model (ByteUtils.startQuery)
 * and the result screens take it back (TimetableProvider.getItem). The routes themselves come
 * with the route search.
 */
public interface QuerySource {
}
