/*
 * Holds one switch for the TR1 model, on at first, that setEnabled changes and others read from
 * enabled.
 */
package com.jaltevik;

/**
 * The TR1 model's SearchProvider: whether the stop list follows the typed search.
 */
public class TransportAdapterBinder implements SearchProvider {
    public final TransitDataModel model;
    public boolean enabled = true;

    public TransportAdapterBinder(TransitDataModel model) {
        this.model = model;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
