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

    /** Every found route counts as one without a change until the route search (step 6) tells them apart. */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
