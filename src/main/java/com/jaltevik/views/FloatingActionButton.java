/*
 * Adds two hooks to the material floating action button, which a list's panel calls: the panel
 * being shown maps to hide() and its closing to show(). The constructors only pass their arguments
 * through, so the view can be inflated from layout XML.
 */
package com.jaltevik.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round action button of the lists (a material floating action button). A list that opens a
 * panel over itself with the button hides the button while the panel is shown.
 */
public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onPanelShown() {
        hide();
    }

    public void onPanelHidden() {
        show();
    }
}
