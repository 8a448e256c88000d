/*
 * Renders the large home-screen transit widgets. For each widget id it loads the saved departure
 * entries for the current city and keeps the ones bound to that widget. It then computes upcoming
 * departures and pushes a layout with a stop name and up to five line rows of three times each.
 * updateWidgets drives the flow, filterByStop picks each widget's entries, and fillLineRow fills
 * or hides one row. A widget ranked four or higher gets a too-many layout, and a widget with no
 * entries gets a blank placeholder that opens the main screen.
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

public class TransAppWidgetProviderLargeNew extends TransAppWidgetProviderCommon {

    /**
     * The returned class is what updateWidgets passes to getWidgetIndex to rank each widget id.
     */
    @Override
    public Class getProviderClass() {
        return TransAppWidgetProviderLarge.class;
    }

    @Override
    public String getUpdateAction() {
        // The action name is handed to the common base class through this override.
        return "JaltevikWidgetUpdateLarge";
    }

    @Override
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager,
                              int[] appWidgetIds, boolean tryLoadFrom) {
        RemoteViews remoteViews = null;
        final int N = appWidgetIds.length;
        SharedPreferences sharedPref = context.getSharedPreferences("com.jaltevik_preferences",
                Context.MODE_PRIVATE);
        // The city id defaults to 0 when it was never stored. It decides which lines loadLines
        // returns and which city name the blank widget shows.
        int miasto = sharedPref.getInt("miasto", 0);
        ArrayList<DepartureInfo> list = loadLines(context, miasto);
        // A null list ends the update before any widget is redrawn, so every widget keeps its
        // previous views.
        if (list == null) {
            return;
        }
        boolean czyInv;
        // This flag chooses between the "i" layouts and the normal layouts for every view built
        // below, including the blank and too-many ones.
        czyInv = sharedPref.getBoolean(context.getString(R.string.prefs_widgetinvert), false);

        for (int i = 0; i < N; ++i) {
            int appWidgetId = appWidgetIds[i];
            // Index 0 to 3 gets content and index 4 or above gets the too-many layout.
            int indeks = getWidgetIndex(appWidgetId, context, getProviderClass());
            if (indeks < 4) {
                // Matching is on the widget id, so entries saved for other widgets never appear
                // here.
                ArrayList<DepartureInfo> listaNaPrzystanek = filterByStop(appWidgetId, list);
                // A negative index also lands here. With index -1 the number shown is 1 + (-1) =
                // 0.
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
                    // Using appWidgetId as the request code keeps a separate PendingIntent per
                    // widget. Intents that differ only in extras would otherwise share one.
                    // FLAG_UPDATE_CURRENT refreshes the stored intent.
                    PendingIntent pendingIntentStart = PendingIntent.getActivity(context, appWidgetId, intentStart,
                            PendingIntentFlags.flags(PendingIntent.FLAG_UPDATE_CURRENT));
                    rv.setOnClickPendingIntent(R.id.widget_main, pendingIntentStart);

                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                    continue;
                }

                String transparencyString = sharedPref.getString(context.getString(R.string.prefs_widgettrans), "0");
                // Integer.parseInt throws NumberFormatException on a non-numeric value, which
                // stops the remaining widgets of this call.
                int transparencyValue = Integer.parseInt(transparencyString);

                // Only 0, 20, 40, 60, 80 and 100 have layouts. Any other number, for example 50,
                // falls to default and gets the 0 layouts.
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
                // The title comes from the first entry before sorting. The size check above
                // guarantees that get(0) exists.
                remoteViews.setTextViewText(R.id.widgetlarge_przystanek, String.valueOf(UtilsCommon.formatName(listaNaPrzystanek.get(0).getStopName())));
                DepartureInfo di = null;
                // Every entry gets a fresh Departure loaded for the current minute and day type.
                // fillLineRow reads its board later, so this loop must finish first. Afterwards di
                // holds the last entry in pre-sort order, and the tap extras below use it.
                for (int j = 0; j < listaNaPrzystanek.size(); j++) {
                    di = listaNaPrzystanek.get(j);
                    di.departure = new Departure(JaltevikApp.getTransitDataModel(),
                            sharedPref.getBoolean(context.getString(R.string.prefs_underscore), true),
                            di.getRouteId(), di.getStopCode(), di.getLineNumber());
                    di.departure.load(new DebugLog.ScheduleKey(di.getScheduleId()), UtilsCommon.currentMinutes(), HolidayCalendar.getDayType());
                }
                // The day type goes into a static field shared by all Departure objects, and it is
                // set before the entries are sorted.
                Departure.currentDayType = HolidayCalendar.getDayType();
                Collections.sort(listaNaPrzystanek);
                // Rows 1 to 5 take sorted entries 0 to 4. With three entries, rows 4 and 5 are
                // hidden, and entries past the fifth are never shown.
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
                // Tapping refresh broadcasts ACTION_APPWIDGET_UPDATE to this class. The
                // appWidgetId request code keeps each widget's broadcast apart.
                Intent intentSync = new Intent(context, this.getClass());
                intentSync.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                PendingIntent pendingIntentSync = PendingIntent.getBroadcast(context, appWidgetId, intentSync,
                        PendingIntentFlags.flags(PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setOnClickPendingIntent(R.id.widget_iv_refresh, pendingIntentSync);

                Intent intentStart = new Intent(Intent.ACTION_MAIN).addCategory(
                        Intent.CATEGORY_LAUNCHER).setComponent(
                        new ComponentName("com.jaltevik",
                                "com.jaltevik.activities.MainActivity"));
                // The stop name and id sent to the main screen come from di, the last entry loaded
                // above.
                intentStart.putExtra("nazwaPrzystanku", di.getStopName());
                intentStart.putExtra("wiecznyIDPrzystanku", di.getEternalId());

                PendingIntent pendingIntentStart = PendingIntent.getActivity(context, appWidgetId, intentStart,
                        PendingIntentFlags.flags(PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setOnClickPendingIntent(R.id.widget_main, pendingIntentStart);

                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            } else {
                // The message is formatted with the limit 4, and the widget's own number is 1 +
                // index, so index 4 shows 5. No tap action is set on this layout.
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

    // wybiera z listy tych informacji które dotyczą danego przystanku
    public ArrayList<DepartureInfo> filterByStop(int col, ArrayList<DepartureInfo> wszystkie) {
        // Builds a new list, never null, that keeps the input order. Null elements are skipped and
        // col is compared with getWidgetId. An empty input gives an empty list.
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
        // lineIndexInTop3 is the zero-based row, and the row is shown only when the list is longer
        // than that index; index 4 needs at least five entries.
        if (listaNaPrzystanek != null && listaNaPrzystanek.size() > lineIndexInTop3) {

            remoteViews.setViewVisibility(idItemContainer, View.VISIBLE);
            DepartureInfo wl = listaNaPrzystanek.get(lineIndexInTop3);
            // " PLUS" is shortened to "+" before formatting, so a line named "N PLUS" shows "N+".
            remoteViews.setTextViewText(idLine, UtilsCommon.formatName(wl.getLineName().replace(" PLUS", "+")));
            remoteViews.setTextViewText(idDirection, context.getString(R.string.symbol_arrow) + " " + UtilsCommon.formatName(wl.getDirection()));
            // This needs the departure object set by the load loop in updateWidgets. The board is
            // recomputed for the current minute, and departures must hold at least three elements
            // for the three fields below.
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
        // The method only delegates, so the common base class handles every broadcast.
        super.onReceive(context, intent);
    }
}
