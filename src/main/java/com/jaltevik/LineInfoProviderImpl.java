/*
 * Wraps a FavoritesListModel as a LineInfoProvider, and screens reach the model through its final
 * field.
 */
package com.jaltevik;

/**
 * The TR2 model's LineInfoProvider.
 */
public class LineInfoProviderImpl implements LineInfoProvider {
    public final FavoritesListModel model;

    public LineInfoProviderImpl(FavoritesListModel model) {
        this.model = model;
    }
}
