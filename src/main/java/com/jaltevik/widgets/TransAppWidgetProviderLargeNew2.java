/*
 * Builds the large transit widgets. Each widget id gets the departure entries assigned to it for
 * the stored city, their next departures, and a layout with the stop name and up to five rows of
 * line, direction and three times. updateWidgets runs the whole pass and calls filterByStop to
 * select entries and fillLineRow to fill or hide each row. When loading fails, nothing is redrawn.
 * Positions past the fourth show a too-many notice and widgets with no entries show a blank
 * placeholder. The invert and transparency preferences pick the layout files.
 */
package com.jaltevik.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.jaltevik.DebugLog;
import com.jaltevik.Departure;
import com.jaltevik.DepartureBoard;
import com.jaltevik.DepartureInfo;
import com.jaltevik.HolidayCalendar;
import com.jaltevik.PendingIntentFlags;
import com.jaltevik.R;
import com.jaltevik.TransportDatabase;
import com.jaltevik.JaltevikApp;
import com.jaltevik.trcommon.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;

public class TransAppWidgetProviderLargeNew2 extends TransAppWidgetProviderCommon {

    /**
     * updateWidgets ranks widget ids among this returned class through getWidgetIndex.
     */
    @Override
    public Class getProviderClass() {
        return TransAppWidgetProviderLarge.class;
    }

    @Override
    public String getUpdateAction() {
        // The update action string is exposed to the common base class.
        return "JaltevikWidgetUpdateLarge";
    }

    @Override
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager,
                              int[] appWidgetIds, boolean tryLoadFrom) {
        RemoteViews remoteViews = null;
        final int N = appWidgetIds.length;
        SharedPreferences sharedPref = context.getSharedPreferences("com.jaltevik_preferences",
                Context.MODE_PRIVATE);
        // The city id falls back to 0 when absent. It selects the lines that loadLines returns and
        // the city name printed on blank widgets.
        int miasto = sharedPref.getInt("miasto", 0);
        ArrayList<DepartureInfo> list = loadLines(context, miasto);
        // When loadLines yields null, the loop is skipped and every widget keeps its current
        // views.
        if (list != null) {
            boolean czyInv;
            // The invert flag applies to all layouts chosen below, including the blank and
            // too-many layouts.
            czyInv = sharedPref.getBoolean(context.getString(R.string.prefs_widgetinvert), false);

            for (int i = 0; i < N; ++i) {
                int appWidgetId = appWidgetIds[i];
                // The rank decides the branch: 0 to 3 show content, and 4 or above gets the
                // too-many notice.
                int indeks = getWidgetIndex(appWidgetId, context, getProviderClass());
                if (indeks < 4) {
                    // The widget id is the filter key, so one widget never shows another widget's
                    // entries.
                    ArrayList<DepartureInfo> listaNaPrzystanek = filterByStop(appWidgetId, list);
                    // A negative rank shows the placeholder too. Rank -1 displays the number 0,
                    // since 1 + (-1) = 0.
                    if (indeks < 0 || listaNaPrzystanek == null || listaNaPrzystanek.size() <= 0) {
                        RemoteViews rv = new RemoteViews(context.getPackageName(), czyInv ?
                                R.layout.widgeti41_blank :
                                R.layout.widget41_blank);
                        rv.setTextViewText(R.id.widgetblank_nr, String.valueOf(1 + indeks));
                        rv.setTextViewText(R.id.widgetblank_linia1,
                                TransportDatabase.getInstance(context).getCityName(miasto) +
                                        String.format(context.getString(R.string.label_widget_widget_number), indeks + 1));
                        Intent intentStart = new Intent(Intent.ACTION_MAIN).addCategory(
                                Intent.CATEGORY_LAUNCHER).setComponent(
                                new ComponentName("com.jaltevik",
                                        "com.jaltevik.activities.MainActivity"));
                        // The request code appWidgetId keeps the PendingIntents of different
                        // widgets apart. Otherwise intents differing only in extras would collapse
                        // into one. FLAG_UPDATE_CURRENT refreshes the stored intent.
                        PendingIntent pendingIntentStart = PendingIntent.getActivity(context, appWidgetId, intentStart,
                                PendingIntentFlags.flags(PendingIntent.FLAG_UPDATE_CURRENT));
                        rv.setOnClickPendingIntent(R.id.widget_main, pendingIntentStart);

                        appWidgetManager.updateAppWidget(appWidgetId, rv);
                        continue;
                    }

                    String transparencyString = sharedPref.getString(context.getString(R.string.prefs_widgettrans), "0");
                    // A non-numeric preference makes parseInt throw NumberFormatException, which
                    // ends the pass for the remaining widgets.
                    int transparencyValue = Integer.parseInt(transparencyString);

                    // Values other than 0, 20, 40, 60, 80 or 100 reach default. For example, 30 is
                    // drawn with the 0 layouts.
                    switch (transparencyValue) {
                        case 0:
                            remoteViews = new RemoteViews(context.getPackageName(), czyInv ?
                                    R.layout.widgetlarge_i0 :
                                    R.layout.widgetlarge_0);
                            break;
                        case 20:
                            remoteViews = new RemoteViews(context.getPackageName(), czyInv ?
                                    R.layout.widgetlarge_i20 :
                                    R.layout.widgetlarge_20);
                            break;
                        case 40:
                            remoteViews = new RemoteViews(context.getPackageName(), czyInv ?
                                    R.layout.widgetlarge_i40 :
                                    R.layout.widgetlarge_40);
                            break;
                        case 60:
                            remoteViews = new RemoteViews(context.getPackageName(), czyInv ?
                                    R.layout.widgetlarge_i60 :
                                    R.layout.widgetlarge_60);
                            break;
                        case 80:
                            remoteViews = new RemoteViews(context.getPackageName(), czyInv ?
                                    R.layout.widgetlarge_i80 :
                                    R.layout.widgetlarge_80);
                            break;
                        case 100:
                            remoteViews = new RemoteViews(context.getPackageName(), czyInv ?
                                    R.layout.widgetlarge_i100 :
                                    R.layout.widgetlarge_100);
                            break;
                        default:
                            remoteViews = new RemoteViews(context.getPackageName(), czyInv ?
                                    R.layout.widgetlarge_i0 :
                                    R.layout.widgetlarge_0);
                    }
                    remoteViews.setTextViewText(R.id.widgetlarge_nr, String.valueOf(1 + indeks));
                    // The stop title is read from the first entry before sorting. It is safe only
                    // because the size check above rules out an empty list.
                    remoteViews.setTextViewText(R.id.widgetlarge_przystanek, String.valueOf(UtilsCommon.formatName(listaNaPrzystanek.get(0).getStopName())));
                    DepartureInfo di = null;
                    // Each entry gets a new Departure loaded with the current minute and day type.
                    // The rows filled below read boards from it, so this loop has to come first.
                    // On exit di is the last entry in the pre-sort order.
                    for (int j = 0; j < listaNaPrzystanek.size(); j++) {
                        di = listaNaPrzystanek.get(j);
                        di.departure = new Departure(JaltevikApp.getTransitDataModel(),
                                sharedPref.getBoolean(context.getString(R.string.prefs_underscore), true),
                                di.getRouteId(), di.getStopCode(), di.getLineNumber());
                        di.departure.load(new DebugLog.ScheduleKey(di.getScheduleId()), UtilsCommon.currentMinutes(), HolidayCalendar.getDayType());
                    }
                    // The static day type, shared by every Departure, is updated before the sort.
                    Departure.currentDayType = HolidayCalendar.getDayType();
                    // The sort sets which five entries reach rows 1 to 5. Entries beyond the fifth
                    // are dropped from view.
                    Collections.sort(listaNaPrzystanek);

                    // Each call fills row k + 1 from sorted entry k. With two entries, rows 3 to 5
                    // are set to GONE.
                    fillLineRow(context, remoteViews, listaNaPrzystanek,
                            0, R.id.widgetlarge_line1, R.id.widgetlarge_linia1, R.id.widgetlarge_kierunek1,
                            R.id.widgetlarge_odjazdy11, R.id.widgetlarge_odjazdy12, R.id.widgetlarge_odjazdy13);
                    fillLineRow(context, remoteViews, listaNaPrzystanek,
                            1, R.id.widgetlarge_line2, R.id.widgetlarge_linia2, R.id.widgetlarge_kierunek2,
                            R.id.widgetlarge_odjazdy21, R.id.widgetlarge_odjazdy22, R.id.widgetlarge_odjazdy23);
                    fillLineRow(context, remoteViews, listaNaPrzystanek,
                            2, R.id.widgetlarge_line3, R.id.widgetlarge_linia3, R.id.widgetlarge_kierunek3,
                            R.id.widgetlarge_odjazdy31, R.id.widgetlarge_odjazdy32, R.id.widgetlarge_odjazdy33);
                    fillLineRow(context, remoteViews, listaNaPrzystanek,
                            3, R.id.widgetlarge_line4, R.id.widgetlarge_linia4, R.id.widgetlarge_kierunek4,
                            R.id.widgetlarge_odjazdy41, R.id.widgetlarge_odjazdy42, R.id.widgetlarge_odjazdy43);
                    fillLineRow(context, remoteViews, listaNaPrzystanek,
                            4, R.id.widgetlarge_line5, R.id.widgetlarge_linia5, R.id.widgetlarge_kierunek5,
                            R.id.widgetlarge_odjazdy51, R.id.widgetlarge_odjazdy52, R.id.widgetlarge_odjazdy53);
                    // Refresh sends ACTION_APPWIDGET_UPDATE to this same class, and the
                    // appWidgetId request code keeps the broadcasts apart per widget.
                    Intent intentSync = new Intent(context, this.getClass());
                    intentSync.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                    PendingIntent pendingIntentSync = PendingIntent.getBroadcast(context, appWidgetId, intentSync,
                            PendingIntentFlags.flags(PendingIntent.FLAG_UPDATE_CURRENT));
                    remoteViews.setOnClickPendingIntent(R.id.widget_iv_refresh, pendingIntentSync);

                    Intent intentStart = new Intent(Intent.ACTION_MAIN).addCategory(
                            Intent.CATEGORY_LAUNCHER).setComponent(
                            new ComponentName("com.jaltevik",
                                    "com.jaltevik.activities.MainActivity"));
                    // The extras come from di, the last entry of the load loop, not from the first
                    // sorted entry.
                    intentStart.putExtra("nazwaPrzystanku", di.getStopName());
                    intentStart.putExtra("wiecznyIDPrzystanku", di.getEternalId());

                    PendingIntent pendingIntentStart = PendingIntent.getActivity(context, appWidgetId, intentStart,
                            PendingIntentFlags.flags(PendingIntent.FLAG_UPDATE_CURRENT));
                    remoteViews.setOnClickPendingIntent(R.id.widget_main, pendingIntentStart);

                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                } else {
                    // The notice text is formatted with the fixed limit 4, and the number shown is
                    // 1 + rank, so rank 5 shows 6. No tap action is attached here.
                    RemoteViews rv = new RemoteViews(context.getPackageName(), czyInv ?
                            R.layout.widgeti41_toomuch :
                            R.layout.widget41_toomuch);

                    rv.setTextViewText(R.id.widgettoomuch_linia, String.format(
                            context.getString(R.string.label_widget_to_much_widgets), 4));
                    rv.setTextViewText(R.id.widgettoomuch_nr, String.valueOf(1 + indeks));
                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                }
            }
        }
    }

    // wybiera z listy tych informacji które dotyczą danego przystanku
    public ArrayList<DepartureInfo> filterByStop(int col, ArrayList<DepartureInfo> wszystkie) {
        // The result is always a new list in input order. Null elements are skipped, and only
        // entries whose getWidgetId equals col are kept. An empty input gives an empty result.
        ArrayList<DepartureInfo> wybrane = new ArrayList<>();
        for (int i = 0; i < wszystkie.size(); i++) {
            if (wszystkie.get(i) == null)
                continue;
            if (wszystkie.get(i).getWidgetId() == col)
                wybrane.add(wszystkie.get(i));
        }
        return wybrane;
    }

    public final void fillLineRow(Context context, RemoteViews remoteViews, ArrayList<DepartureInfo> listaNaPrzystanek,
                                  int lineIndexInTop3, int idItemContainer,
                                  int idLine, int idDirection,
                                  int idTime1, int idTime2, int idTime3) {
        // The row is visible only when the list is longer than the zero-based index. Index 2 needs
        // three or more entries.
        if (listaNaPrzystanek != null && listaNaPrzystanek.size() > lineIndexInTop3) {

            remoteViews.setViewVisibility(idItemContainer, View.VISIBLE);
            DepartureInfo wl = listaNaPrzystanek.get(lineIndexInTop3);
            // " PLUS" becomes "+" before formatting, so "N PLUS" is displayed as "N+".
            remoteViews.setTextViewText(idLine, UtilsCommon.formatName(wl.getLineName().replace(" PLUS", "+")));
            remoteViews.setTextViewText(idDirection, context.getString(R.string.symbol_arrow) + " " + UtilsCommon.formatName(wl.getDirection()));
            // The departure object must have been assigned by the load loop in updateWidgets, or
            // this call throws. The board is rebuilt for the current minute and must hold at least
            // three departures for the three text fields.
            DepartureBoard departureBoard = wl.departure.getBoard(new DebugLog.ScheduleKey(wl.getScheduleId()), UtilsCommon.currentMinutes(), HolidayCalendar.getDayType());
            remoteViews.setTextViewText(idTime1, departureBoard.departures[0]);
            remoteViews.setTextViewText(idTime2, departureBoard.departures[1]);
            remoteViews.setTextViewText(idTime3, departureBoard.departures[2]);
        } else {
            // walcz aby wysunac go za kulisy
            remoteViews.setViewVisibility(idItemContainer, View.GONE);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is added here, and the broadcast is handled by the common base class.
        super.onReceive(context, intent);
    }
}
