/*
 * Stores a departure row through the database and then notifies the widget providers; the order
 * matters, since the redraw must find the saved row.
 */
package com.jaltevik;

import android.content.Context;

import com.jaltevik.widgets.TransAppWidgetProviderCommon;

/**
 * Puts a line at a stop on a small widget: its row of table widgety, after which the widgets are
 * redrawn.
 */
public class WidgetSaver {

    /** With replace, the row takes the place of what the widget showed in this city. */
    public static void save(Context context, DepartureInfo di, boolean replace) {
        TransportDatabase.getInstance(context).saveWidget(di, replace);
        TransAppWidgetProviderCommon.notifyNewWidget(context);
    }
}
