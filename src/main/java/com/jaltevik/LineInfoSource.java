/*
 * Wraps a TransitDataModel as a LineInfoProvider, and screens reach the model through its final
 * field.
 */
package com.jaltevik;

/**
 * The TR1 model's LineInfoProvider.
 */
public class LineInfoSource implements LineInfoProvider {
    public final TransitDataModel model;

    public LineInfoSource(TransitDataModel model) {
        this.model = model;
    }
}
