package com.jaltevik;

/**
 * The route search results a model hands to the result screens, by position.
 */
public interface TimetableProvider {
    Object getItem(int position);

    /** The row layout of the result: 0 without a change, 1 with one. */
    int getItemViewType(int position);
}
