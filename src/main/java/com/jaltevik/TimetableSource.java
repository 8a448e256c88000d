/*
 * Reads the TR1 model's history by position, under the list's lock.
 */
package com.jaltevik;

/**
 * The TR1 model's TimetableProvider: the route search results kept in the model's history.
 */
public class TimetableSource implements TimetableProvider {
    public final TransitDataModel model;

    public TimetableSource(TransitDataModel model) {
        this.model = model;
    }

    @Override
    public Object getItem(int position) {
        synchronized (model.history) {
            return model.history.get(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Goes through getItem and so takes the same lock; a DualTrack (one change) gets row type
        // 1, anything else 0.
        return getItem(position) instanceof DualTrack ? 1 : 0;
    }
}
