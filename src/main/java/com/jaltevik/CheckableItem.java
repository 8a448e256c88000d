/*
 * Defines a Checkable item with an integer id, whose checked changes reach a listener typed as the
 * concrete item.
 */
package com.jaltevik;

import android.widget.Checkable;

public interface CheckableItem<T extends CheckableItem<T>> extends Checkable {

    int getId();

    void setInternalOnCheckedChangeListener(CheckedChangeListener<T> onCheckedChangeListener);

    interface CheckedChangeListener<C> {
        void onCheckedChanged(C item, boolean isChecked);
    }
}
