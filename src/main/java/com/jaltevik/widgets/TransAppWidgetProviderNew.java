/*
 * Draws every requested home-screen widget for one city: it loads the configured departure items,
 * finds the item bound to each widget id and pushes a RemoteViews tree built from it to the
 * AppWidgetManager. Each widget ends up in one of three states. A configured widget shows its
 * stop, line, direction and next three departures. An unconfigured one shows a blank view naming
 * the city. Any widget whose index is 8 or more shows an overflow view. The inverted-colour
 * preference is read once per call and decides both the layout family and the colour of the third
 * departure row.
 */
package com.jaltevik.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.jaltevik.DepartureBoard;
import com.jaltevik.DepartureInfo;
import com.jaltevik.HolidayCalendar;
import com.jaltevik.PendingIntentFlags;
import com.jaltevik.R;
import com.jaltevik.Schedule.ScheduleKey;
import com.jaltevik.Departure;
import com.jaltevik.TransitDataModel;
import com.jaltevik.TransportDatabase;
import com.jaltevik.JaltevikApp;
import com.jaltevik.trcommon.UtilsCommon;

import java.util.ArrayList;

public class TransAppWidgetProviderNew extends TransAppWidgetProviderCommon {

    /**
     * updateWidgets passes this class to getWidgetIndex to work out each widget's position.
     */
    @Override
    public Class getProviderClass() {
        return TransAppWidgetProvider.class;
    }

    /**
     * Action string handed to the shared base class for its update broadcasts.
     */
    @Override
    public String getUpdateAction() {
        return "JaltevikWidgetUpdate";
    }


    /**
     * Each id in appWidgetIds is redrawn independently, in array order, and each gets exactly one
     * updateAppWidget call. With an empty array, nothing beyond the preference reads and loadLines
     * runs.
     */
    @Override
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,
                              boolean updateDepartures){

        int[] appWidgetIdsNew = appWidgetIds;
        int N = appWidgetIdsNew.length;

        SharedPreferences sp = context.getSharedPreferences("com.jaltevik_preferences",
                Context.MODE_PRIVATE);
        // City id, defaulting to 0 when never saved; it selects which lines are loaded and names
        // the city on blank widgets.
        int miasto = sp.getInt("miasto", 0);

        ArrayList<DepartureInfo> departures = loadLines(context, miasto);

        // When loadLines returns null, no widget in the batch is touched and each keeps whatever
        // it last displayed.
        if (departures != null) {
            // The colour is resolved outside the loop because it is the same for every widget in
            // this call.
            boolean invert = sp.getBoolean(context.getString(R.string.prefs_widgetinvert), false);
            int colorNo5th;
            if (invert) {
                colorNo5th = context.getResources().getColor(R.color.material_darek_glowny2_czarny);
            } else {
                colorNo5th = context.getResources().getColor(R.color.white);
            }

            for (int i = 0; i < N; i++) {

                int appWidgetId = appWidgetIdsNew[i];
                // The index is zero-based here and is shown to the user plus one; a negative value
                // is treated below as "not configured".
                int indexWidgetu = getWidgetIndex(appWidgetId, context, getProviderClass());

                // Only indices 0 to 7 get real content, so at most eight widgets can show
                // departures; the rest fall to the overflow branch.
                if (indexWidgetu < 8) {

                    DepartureInfo dep = findWidgetItem(appWidgetId, departures);

                    // Either the widget has no position or no loaded item carries its id; in both
                    // cases the blank layout is shown.
                    if (indexWidgetu < 0 || dep == null) {
                        // nie ma skonfigurowanej linii

                        RemoteViews widget;
                        if (invert) {
                            widget = new RemoteViews(context.getPackageName(), R.layout.widgeti41_blank);
                        } else {
                            widget = new RemoteViews(context.getPackageName(), R.layout.widget41_blank);
                        }
                        // Index 2 displays "3". A negative index of -1 would display "0".
                        widget.setTextViewText(R.id.widgetblank_nr, String.valueOf(indexWidgetu + 1));
                        widget.setTextViewText(R.id.widgetblank_linia1, TransportDatabase.getInstance(context).getCityName(miasto)
                                + String.format(context.getString(R.string.label_widget_widget_number), indexWidgetu + 1));
                        Intent intent = new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER)
                                .setComponent(new ComponentName("com.jaltevik", "com.jaltevik.activities.MainActivity"));
                        // Using appWidgetId as the request code keeps one PendingIntent per
                        // widget, so tapping one widget never reuses another widget's intent.
                        PendingIntent speeddialPendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT));
                        widget.setOnClickPendingIntent(R.id.widget_main, speeddialPendingIntent);
                        appWidgetManager.updateAppWidget(appWidgetId, widget);

                    } else {
                        // jest skonfigurowana linia

                        // liczymy przezroczystosc
                        int trans = 0; // liczba z przedziału 0..100
                        // The transparency percentage is stored as a string, defaulting to "0". A
                        // non-numeric value makes parseInt throw NumberFormatException and aborts
                        // the rest of the loop.
                        String transStr = sp.getString(context.getString(R.string.prefs_widgettrans), "0");
                        int transInt = Integer.parseInt(transStr);
                        trans = transInt;

                        RemoteViews widget;
                        // Only the exact steps 0, 20, 40, 60, 80 and 100 have their own layouts.
                        // Any other number, such as 30, falls to default and uses the 0 layout.
                        switch (trans) {
                            case 0:
                                if (invert) {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widgeti0_41);
                                } else {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widget0_41);
                                }
                                break;
                            case 20:
                                if (invert) {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widgeti20_41);
                                } else {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widget20_41);
                                }
                                break;
                            case 40:
                                if (invert) {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widgeti40_41);
                                } else {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widget40_41);
                                }
                                break;
                            case 60:
                                if (invert) {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widgeti60_41);
                                } else {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widget60_41);
                                }
                                break;
                            case 80:
                                if (invert) {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widgeti80_41);
                                } else {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widget80_41);
                                }
                                break;
                            case 100:
                                if (invert) {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widgeti100_41);
                                } else {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widget100_41);
                                }
                                break;
                            default:
                                if (invert) {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widgeti0_41);
                                } else {
                                    widget = new RemoteViews(context.getPackageName(), R.layout.widget0_41);
                                }
                                break;
                        } // switch (trans)

                        widget.setTextViewText(R.id.widget_nr, String.valueOf(indexWidgetu + 1));

                        widget.setTextViewText(R.id.widget_przystanek, UtilsCommon.formatName(dep.getStopName()));
                        // Every space in the line name becomes a newline, so a name like "N 5"
                        // renders as two stacked lines.
                        widget.setTextViewText(R.id.widget_linia, dep.getLineName().replace(" ", "\n"));
                        widget.setTextViewText(R.id.widget_kierunek, context.getString(R.string.symbol_arrow) + " " + UtilsCommon.formatName(dep.getDirection()));

                        String[] odjazdy;

                        // odjazdy
                        TransitDataModel routes = JaltevikApp.getTransitDataModel();
                        // Defaults to true when unset; the flag is passed straight into Departure
                        // along with the line, direction and stop ids.
                        boolean czyRozne = sp.getBoolean(context.getString(R.string.prefs_underscore), true);
                        Departure st = new Departure(routes, czyRozne, dep.getLineId(), dep.getDirectionId(), dep.getStopId());
                        // The board is computed for the current minute of the day and today's day
                        // type, so rows reflect the moment of this update.
                        DepartureBoard tablicaOdjazdow = st.getDepartureBoard(new ScheduleKey(dep.getScheduleId()), UtilsCommon.currentMinutes(), HolidayCalendar.getDayType());
                        odjazdy = tablicaOdjazdow.rows;

                        // The board must hold at least three rows; fewer would throw
                        // ArrayIndexOutOfBoundsException here.
                        widget.setTextViewText(R.id.widget_odjazdy1, odjazdy[0]);
                        widget.setTextViewText(R.id.widget_odjazdy2, odjazdy[1]);
                        widget.setTextViewText(R.id.widget_odjazdy3, odjazdy[2]);

                        // Only the third row is recoloured: white normally, or the dark colour
                        // when inverted.
                        widget.setTextColor(R.id.widget_odjazdy3, colorNo5th);

                        // odswiezanie
                        Intent intent = new Intent(context, getClass());
                        // The refresh intent targets getClass(), the runtime provider class, so
                        // tapping refresh sends an update broadcast back to this same provider.
                        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        // The request code is again appWidgetId, and FLAG_UPDATE_CURRENT makes a
                        // later update replace that widget's existing intent.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT));
                        widget.setOnClickPendingIntent(R.id.widget_iv_refresh, pendingIntent);

                        // klsniecie
                        Intent intentMain = new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER)
                                .setComponent(new ComponentName("com.jaltevik", "com.jaltevik.activities.MainActivity"));

                        // These extras tell the main activity which line file and pattern to open
                        // when the widget body is tapped.
                        intentMain.putExtra("nazwaPlikuLinii", dep.getLineFileName());
                        intentMain.putExtra("wiecznyIdPatternu", dep.getPatternId());
                        PendingIntent speeddialPendingIntent = PendingIntent.getActivity(context, appWidgetId, intentMain, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT));
                        widget.setOnClickPendingIntent(R.id.widget_main, speeddialPendingIntent);

                        // Sent only after all texts, colours and click handlers are set, since the
                        // RemoteViews is applied as a whole.
                        appWidgetManager.updateAppWidget(appWidgetId, widget);
                    } // else jest skonfigurowana linia
                } else {
                    // za duzo widgetow
                    RemoteViews widget;
                    if (invert) {
                        widget = new RemoteViews(context.getPackageName(), R.layout.widgeti41_toomuch);
                    } else {
                        widget = new RemoteViews(context.getPackageName(), R.layout.widget41_toomuch);
                    }
                    // The 8 formatted into the message is the same cap tested in the branch above.
                    widget.setTextViewText(R.id.widgettoomuch_linia, String.format(context.getString(R.string.label_widget_to_much_widgets), 8));
                    widget.setTextViewText(R.id.widgettoomuch_nr, String.valueOf(indexWidgetu + 1));
                    appWidgetManager.updateAppWidget(appWidgetId, widget);
                }
            } // for
        }
    } // updateWidgets

    /**
     * Linear scan that skips null entries and returns the first item whose widget id matches, or
     * null if none does. When several items share an id, the earliest in the list wins.
     */
    public DepartureInfo findWidgetItem(int appWidgetId, ArrayList<DepartureInfo> departureInfoList){
        for (int i=0; i<departureInfoList.size();i++){
            if(departureInfoList.get(i) == null) continue;
            if(departureInfoList.get(i).getWidgetId() == appWidgetId) return departureInfoList.get(i);
        }
        return null;
    }

    /**
     * Adds nothing of its own; every broadcast is handled by the base class.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
