/*
 * Draws a coloured underline beneath the selected child of a horizontal row of tab views, plus a
 * full-width bottom border line. Callers push the scroll state through setSelectedPosition, and
 * each call triggers a redraw. During onDraw, the indicator slides and changes colour toward the
 * next child in proportion to positionOffset. Indicator colours come from the custom colorizer
 * when one is set; otherwise they come from the built-in SimpleTabColors, which cycles through a
 * colour array.
 */
package com.jaltevik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public class SlidingTabStrip extends LinearLayout {

    public final int bottomBorderColor;
    public final SimpleTabColors defaultTabColorizer;

    public final int selectedIndicatorThickness;
    public final Paint selectedIndicatorPaint;

    public final int bottomBorderThickness;
    public final Paint bottomBorderPaint;


    public int selectedPosition;
    public float positionOffset;

    public SlidingTabLayout.TabColorizer customTabColorizer;

    /**
     * Keeps the red, green and blue channels of the colour and replaces only its alpha channel.
     */
    public static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Gives color1 a weight of ratio and color2 a weight of 1 - ratio for each channel, truncates
     * the results, and returns an opaque colour. For example, red (255,0,0) blended with blue
     * (0,0,255) at ratio 0.25 gives r = 63.75 → 63 and b = 191.25 → 191.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default, so this call is required for the indicator and
        // border to be painted at all.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        // the TypedValue is never resolved, so the base colour is 0 (black)
        TypedValue outValue = new TypedValue();
        bottomBorderColor = setColorAlpha(outValue.data, (byte) 0x26);


        defaultTabColorizer = new SimpleTabColors();
        defaultTabColorizer.setColors(0xff33b5e5);


        bottomBorderThickness = (int) (0.0f * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        // Converts 3 dp to pixels and truncates the result; at density 2.0 the indicator is 6 px
        // tall.
        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    /**
     * positionOffset is the fraction of the way from selectedPosition toward the next tab. onDraw
     * treats only values above 0 as movement.
     */
    public void setSelectedPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    public void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer){
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Clearing the custom colorizer makes onDraw fall back to the default colorizer, so the new
     * colours take effect at once.
     */
    public void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setColors(colors);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only while moving toward a child that actually exists. On the
            // last tab, the indicator stays put and keeps its colour.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor is passed first, so an offset near 0 keeps the current colour and
                    // an offset near 1 approaches the next tab's colour.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of both edges. For example, with offset 0.5, current edges
                // 0..100 and next edges 100..180, the indicator spans 50..140.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }
            selectedIndicatorPaint.setColor(color);
            // The indicator is drawn as a rectangle along the bottom edge,
            // selectedIndicatorThickness pixels tall.
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness,
                getWidth(), height, bottomBorderPaint);
    }

    /**
     * Supplies the fallback indicator colours by cycling through a fixed array.
     */
    public static class SimpleTabColors implements SlidingTabLayout.TabColorizer {
        public int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Wraps the position with modulo, so with three colours the tab at position 4 gets
            // colors[1].
            return colors[position % colors.length];
        }

        public void setColors(int... colors) {
            // Stores the array it receives without copying it. If the caller passes an existing
            // array, later changes to that array show up in the colours.
            this.colors = colors;
        }
    }
}
