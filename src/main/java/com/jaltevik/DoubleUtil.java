/*
 * Clamps a double to 0.0 or above, rejecting NaN through Checks.checkArgument.
 */
package com.jaltevik;

public final class DoubleUtil {
    public static double nonNegative(double value) {
        Checks.checkArgument(!Double.isNaN(value));
        return Math.max(value, 0.0D);
    }
}
