/*
 * Implements each ViewUtilsBase operation by calling the View method of the same name on the given
 * view. This covers transition alpha and visibility, the animation matrix, layout edges, and
 * converting a matrix between local and global coordinates.
 */
package com.jaltevik;

import android.graphics.Matrix;
import android.view.View;

public class ViewTransformUtils extends ViewUtilsBase {

    @Override
    public float getTransitionAlpha(View v) {
        return v.getTransitionAlpha();
    }

    @Override
    public void setAnimationMatrix(View v, Matrix matrix) {
        v.setAnimationMatrix(matrix);
    }

    @Override
    public void setLeftTopRightBottom(View v, int left, int top, int right, int bottom) {
        // Sets all four layout edges in one call, in left, top, right, bottom order.
        v.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setTransitionAlpha(View v, float alpha) {
        v.setTransitionAlpha(alpha);
    }

    @Override
    public void setTransitionVisibility(View v, int visibility) {
        v.setTransitionVisibility(visibility);
    }

    @Override
    public void transformMatrixToGlobal(View v, Matrix matrix) {
        v.transformMatrixToGlobal(matrix);
    }

    @Override
    public void transformMatrixToLocal(View v, Matrix matrix) {
        v.transformMatrixToLocal(matrix);
    }
}
