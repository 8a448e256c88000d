/*
 * Stores the TR2 search switch. enabled starts as true and changes only through setEnabled or
 * direct writes to the public field.
 */
package com.jaltevik;

/**
 * The TR2 model's SearchProvider: whether the stop list follows the typed search.
 */
public class SearchProviderImpl implements SearchProvider {
    public final FavoritesListModel model;
    public boolean enabled = true;

    public SearchProviderImpl(FavoritesListModel model) {
        this.model = model;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
