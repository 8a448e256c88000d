/*
 * Reads the TR2 model's pending routes by position, holding the list's lock for each read.
 */
package com.jaltevik;

/**
 * The TR2 model's TimetableProvider: the routes the search found (ByteUtils.pending).
 */
public class TimetableProviderImpl implements TimetableProvider {
    public final FavoritesListModel model;

    public TimetableProviderImpl(FavoritesListModel model) {
        this.model = model;
    }

    @Override
    public Object getItem(int position) {
        synchronized (model.pending) {
            return model.pending.get(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (model.pending) {
            // A route of n legs has n - 1 changes, so a three-leg route gives view type 2.
            return model.pending.get(position).legs.length - 1;
        }
    }
}
