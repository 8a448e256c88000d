/*
 * Abstract hooks for a sliding layout: value-to-fraction mapping, view offsets and their bounds,
 * offset clamping, settling decisions, and measuring and applying margins. Every method is
 * abstract, so each subclass defines all of this behavior.
 */
package com.jaltevik;

import android.view.View;
import android.view.ViewGroup;

public abstract class SlideLayoutCallback {
    public abstract float fractionFor(int value);

    public abstract <V extends View> int getViewOffset(V view);

    public abstract int getSize();

    public abstract int getMinOffset();

    public abstract int getMaxOffset();

    public abstract int clampOffset(View view, float edge, float push);

    public abstract boolean shouldSettle(View view, int value, boolean settle);

    public abstract int measureMargin(ViewGroup.MarginLayoutParams params);

    public abstract void applyMargins(ViewGroup.MarginLayoutParams params, int width, int height);
}
