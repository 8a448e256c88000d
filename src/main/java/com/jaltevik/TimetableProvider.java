/*
 * Positional access to a model's route search results, for the result screens' list.
 */
package com.jaltevik;

/**
 * The route search results a model hands to the result screens, by position.
 */
public interface TimetableProvider {
    Object getItem(int position);

    /** The row layout of the result: the number of changes (0, 1, or for TR2 also 2). */
    int getItemViewType(int position);
}
