/*
 * Caches the six views of one choose_stop_item row, kept as the row's tag, so an adapter rebinding
 * the row reuses them instead of finding each view again. The constructor only stores the
 * references it is given.
 */
package com.jaltevik;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * The views of a choose_stop_item row (a stop or a line to pick), kept as the row's tag.
 */
public class LineViewHolder {
    public TextView busNameView;
    public TextView stopNameView;
    public TextView linesView;
    public ImageView iconView;
    /** For picking one. */
    public RadioButton altCheckButton;
    /** For picking several. */
    public CheckBox checkButton;

    public LineViewHolder(TextView busNameView, TextView stopNameView, TextView linesView, ImageView iconView,
                          RadioButton altCheckButton, CheckBox checkButton) {
        this.busNameView = busNameView;
        this.stopNameView = stopNameView;
        this.linesView = linesView;
        this.iconView = iconView;
        this.altCheckButton = altCheckButton;
        this.checkButton = checkButton;
    }
}
