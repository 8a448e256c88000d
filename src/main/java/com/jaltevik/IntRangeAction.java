/*
 * Stores a fixed minimum and maximum, while each subclass defines how the action applies to an
 * ActionTarget.
 */
package com.jaltevik;

public abstract class IntRangeAction {
    public final int minValue;
    public final int maxValue;

    public IntRangeAction(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public abstract void apply(ActionTarget builder);
}
