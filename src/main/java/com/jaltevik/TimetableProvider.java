package com.jaltevik;

/**
 * The route search results a model hands to the result screens, by position.
 */
public interface TimetableProvider {
    Object getItem(int position);
}
