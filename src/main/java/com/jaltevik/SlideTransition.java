/*
 * Computes a signed, distance-scaled timing value for a view that appears or disappears.
 * calculateDuration finds the scene root's bounds on screen and picks an epicenter. It then scales
 * the base duration by the view's distance from the edge chosen by gravity, relative to the root's
 * size along that axis. distanceToEdge resolves START and END by layout direction, while
 * getGravityAxisSize treats them as horizontal.
 */
package com.jaltevik;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;

public class SlideTransition extends VisibilityTransition {

    /**
     * Divides the result, so with 3 a view at a full axis length away gets a third of the base
     * duration.
     */
    public float speedFactor = 3;
    public int gravity = Gravity.BOTTOM;

    @Override
    public long calculateDuration(ViewGroup sceneRoot, Transition transition, TransitionValues startValues, TransitionValues endValues) {
        // With neither start nor end values there is nothing to place, so 0 is returned.
        if (startValues == null && endValues == null) {
            return 0;
        }

        Rect epicenter = transition.getEpicenter();
        boolean isAppearing;
        // A missing end state or a visible start view means disappearing, and the start values
        // then supply the position.
        if (endValues == null || getViewVisibility(startValues) == View.VISIBLE) {
            isAppearing = false;
            endValues = startValues;
        } else {
            isAppearing = true;
        }
        int viewX = getViewX(endValues);
        int viewY = getViewY(endValues);

        int[] position = new int[2];
        sceneRoot.getLocationOnScreen(position);
        // Gives the scene root's bounds in screen coordinates, shifted by its current translation.
        int left = position[0] + Math.round(sceneRoot.getTranslationX());
        int top = position[1] + Math.round(sceneRoot.getTranslationY());
        int right = left + sceneRoot.getWidth();
        int bottom = top + sceneRoot.getHeight();
        int epicenterX;
        int epicenterY;
        if (epicenter != null) {
            epicenterX = epicenter.centerX();
            epicenterY = epicenter.centerY();
        } else {
            // Without an epicenter, the root's center is used.
            epicenterX = (left + right) / 2;
            epicenterY = (top + bottom) / 2;
        }
        // Gives the fraction of the axis size; for example, a distance of 700 on a root 1,000 tall
        // gives 0.7.
        float distancePercentage = distanceToEdge(sceneRoot, viewX, viewY, epicenterX, epicenterY, left, top, right, bottom) / (float) getGravityAxisSize(sceneRoot);
        long duration = transition.q();
        // A negative base duration falls back to 300.
        if (duration < 0) {
            duration = 300;
        }
        // Appearing gives a positive value and disappearing a negative one: base 300, speedFactor
        // 3 and fraction 0.5 give 50 or -50.
        return Math.round((duration * (isAppearing ? 1 : -1)) / speedFactor * distancePercentage);
    }

    public final int distanceToEdge(View sceneRoot, int viewX, int viewY, int epicenterX, int epicenterY, int left, int top, int right, int bottom) {
        int gravity = this.gravity;
        // START and END map to LEFT or RIGHT, swapped under right-to-left layout.
        if (gravity == Gravity.START) {
            if (ViewCompatHelper.getLayoutDirection(sceneRoot) == View.LAYOUT_DIRECTION_RTL) {
                gravity = Gravity.RIGHT;
            } else {
                gravity = Gravity.LEFT;
            }
        } else if (gravity == Gravity.END) {
            if (ViewCompatHelper.getLayoutDirection(sceneRoot) == View.LAYOUT_DIRECTION_RTL) {
                gravity = Gravity.LEFT;
            } else {
                gravity = Gravity.RIGHT;
            }
        }

        // Each case adds the distance from the opposite edge along the axis to the offset from the
        // epicenter across it. For BOTTOM with top 0, viewY 400, epicenterX 540 and viewX 240,
        // that gives 400 + 300 = 700.
        switch (gravity) {
            case Gravity.LEFT:
                return right - viewX + Math.abs(epicenterY - viewY);
            case Gravity.TOP:
                return bottom - viewY + Math.abs(epicenterX - viewX);
            case Gravity.RIGHT:
                return viewX - left + Math.abs(epicenterY - viewY);
            case Gravity.BOTTOM:
                return viewY - top + Math.abs(epicenterX - viewX);
        }
        // Any other gravity value gives a distance of 0.
        return 0;
    }

    public final int getGravityAxisSize(ViewGroup sceneRoot) {
        // Horizontal gravities use the root's width, and every other value, including TOP and
        // BOTTOM, uses its height.
        if ((Gravity.LEFT == gravity)
                || (Gravity.START == gravity)
                || (Gravity.RIGHT == gravity)
                || (Gravity.END == gravity)) {
            return sceneRoot.getWidth();
        }

        return sceneRoot.getHeight();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
}
