/*
 * Fills the large widgets, each of which shows up to five saved lines for one stop with three
 * departures per line. updateWidgets collects every saved entry tied to a widget id and prepares a
 * Departure for each one. It then sorts the entries and writes them into five fixed layout rows,
 * hiding the rows that have no entry. Widget numbering, layout choice by the invert and
 * transparency preferences, and the refresh and open-app tap targets follow the same pattern as
 * the small widget, but here the limit is four widgets.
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

import com.jaltevik.Departure;
import com.jaltevik.DepartureBoard;
import com.jaltevik.DepartureInfo;
import com.jaltevik.HolidayCalendar;
import com.jaltevik.PendingIntentFlags;
import com.jaltevik.R;
import com.jaltevik.Schedule;
import com.jaltevik.TransportDatabase;
import com.jaltevik.JaltevikApp;
import com.jaltevik.trcommon.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;

public class TransAppWidgetProviderLarge extends TransAppWidgetProviderCommon {
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
	
	@Override
	public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean hasData) {
		
		int n = appWidgetIds.length;
		SharedPreferences sp = context.getSharedPreferences("com.jaltevik_preferences", Context.MODE_PRIVATE);
		int cityId = sp.getInt("miasto", 0);
		ArrayList<DepartureInfo> lines =  loadLines(context, cityId);
		
		// A null result from loadLines leaves every widget unchanged.
		if (lines ==null) return;

		//czy odwrocic?
		SharedPreferences sharedPureInvert = context.getSharedPreferences("com.jaltevik_preferences", Context.MODE_PRIVATE);
		boolean inverted = sharedPureInvert.getBoolean(context.getString(R.string.prefs_widgetinvert), false);

		RemoteViews views = null;
		
		// Indices 0–3 get content; a fifth or later large widget shows the too-many notice.
		int maxWidgets = 4; 
        for (int i = 0; i < n; i++) {
           
        	
			int appWidgetId = appWidgetIds[i];

			// sprawdzam który to widget
			int wi = getWidgetIndex(appWidgetId, context, getProviderClass());
			
			if (wi>=maxWidgets) {
				// 4 widgetow wystarczy
				views=new RemoteViews(context.getPackageName(), inverted?R.layout.widgeti41_toomuch:R.layout.widget41_toomuch);
				views.setTextViewText(R.id.widgettoomuch_linia, String.format(context.getString(R.string.label_widget_to_much_widgets), maxWidgets));
				views.setTextViewText(R.id.widgettoomuch_nr, String.valueOf(wi+1));
				appWidgetManager.updateAppWidget(appWidgetId, views);				
				continue;
			}
			
			
			// wyluskuje przystanki dla tego widgeta
			ArrayList<DepartureInfo> buses = findLines(appWidgetId, lines);
			
			// findLines never returns null, so the empty check is the one that catches a widget
			// with no saved lines. Banned or unknown ids (wi < 0) also get the placeholder.
			if (wi<0 || buses==null || buses.size()<=0) {
				// mam nowy widget
				views=new RemoteViews(context.getPackageName(), inverted?R.layout.widgeti41_blank:R.layout.widget41_blank);
				views.setTextViewText(R.id.widgetblank_nr, String.valueOf(wi+1));
				views.setTextViewText(R.id.widgetblank_linia1, TransportDatabase.getInstance(context).getCityName(cityId)
						+String.format(context.getString(R.string.label_widget_widget_number), wi+1));
				
				Intent ii = new Intent(Intent.ACTION_MAIN);
				ii.addCategory(Intent.CATEGORY_LAUNCHER);
				ii.setComponent(new ComponentName("com.jaltevik", "com.jaltevik.activities.MainActivity"));				
				
				PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, ii, PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
				views.setOnClickPendingIntent(R.id.widget_main, pi);				
				appWidgetManager.updateAppWidget(appWidgetId, views);
				continue;
			}
		
			
			// Same parsing as the small widget: a non-numeric value throws, and any unexpected
			// number falls back to the opaque layout.
			int transperency = Integer.parseInt(
									sp.getString(
											context.getString(R.string.prefs_widgettrans), "0"));

            switch (transperency) {
                case 0:
                    views=new RemoteViews(
                            context.getPackageName(),
                            inverted ? R.layout.widgetlarge_i0 : R.layout.widgetlarge_0
                    );
                    break;
                case 20:
                    views=new RemoteViews(
                            context.getPackageName(),
                            inverted ? R.layout.widgetlarge_i20 : R.layout.widgetlarge_20
                    );
                    break;
                case 40:
                    views=new RemoteViews(
                            context.getPackageName(),
                            inverted ? R.layout.widgetlarge_i40 : R.layout.widgetlarge_40
                    );
                    break;
                case 60:
                    views=new RemoteViews(
                            context.getPackageName(),
                            inverted ? R.layout.widgetlarge_i60 : R.layout.widgetlarge_60
                    );
                    break;
                case 80:
                    views=new RemoteViews(
                            context.getPackageName(),
                            inverted ? R.layout.widgetlarge_i80 : R.layout.widgetlarge_80
                    );
                    break;
                case 100:
                    views=new RemoteViews(
                            context.getPackageName(),
                            inverted ? R.layout.widgetlarge_i100 : R.layout.widgetlarge_100
                    );
                    break;
                default:
                    views=new RemoteViews(
                            context.getPackageName(),
                            inverted ? R.layout.widgetlarge_i0 : R.layout.widgetlarge_0
                    );
                    break;
            }
			views.setTextViewText(R.id.widgetlarge_nr, String.valueOf(wi + 1));
			
			// ustawiam pierwszemu przystankowi od razu, bo i tak na pewno jest
			views.setTextViewText(R.id.widgetlarge_przystanek, UtilsCommon.formatName(buses.get(0).getStopName()));

			DepartureInfo b=null ;
			for (int j=0; j<buses.size(); j++) {
				b=buses.get(j);	
				
				Departure departure = new Departure(
						JaltevikApp.getTransitDataModel(),
						sp.getBoolean(context.getString(R.string.prefs_underscore), true),
						b.getStopId(), b.getPatternId(), b.getPatternId());

				// Each entry gets its own Departure, which is prepared with the current minute and
				// day type and then stored on the entry. updateLineRow reads it back from there.
				departure.prepare(new Schedule.ScheduleKey(b.getScheduleId()), UtilsCommon.currentMinutes(), HolidayCalendar.getDayType());

				b.departure = departure;
			}
			
			// musze ustawic jaki teraz jest dzien
			Departure.dayType = HolidayCalendar.getDayType();
			
			// zbieram dane z pieciu odjazdów
			Collections.sort(buses);
			
			// Each call fills one row from the entry at that index. With three entries, for
			// example, rows 4 and 5 are hidden.
			updateLineRow(context, views, buses, 0, R.id.widgetlarge_line1, R.id.widgetlarge_linia1, R.id.widgetlarge_kierunek1, R.id.widgetlarge_odjazdy11,
						R.id.widgetlarge_odjazdy12, R.id.widgetlarge_odjazdy13);
			updateLineRow(context, views, buses, 1, R.id.widgetlarge_line2, R.id.widgetlarge_linia2, R.id.widgetlarge_kierunek2, R.id.widgetlarge_odjazdy21,
						R.id.widgetlarge_odjazdy22, R.id.widgetlarge_odjazdy23);
			updateLineRow(context, views, buses, 2, R.id.widgetlarge_line3, R.id.widgetlarge_linia3, R.id.widgetlarge_kierunek3, R.id.widgetlarge_odjazdy31,
						R.id.widgetlarge_odjazdy32, R.id.widgetlarge_odjazdy33);
			updateLineRow(context, views, buses, 3, R.id.widgetlarge_line4, R.id.widgetlarge_linia4, R.id.widgetlarge_kierunek4, R.id.widgetlarge_odjazdy41,
						R.id.widgetlarge_odjazdy42, R.id.widgetlarge_odjazdy43);
			updateLineRow(context, views, buses, 4, R.id.widgetlarge_line5, R.id.widgetlarge_linia5, R.id.widgetlarge_kierunek5, R.id.widgetlarge_odjazdy51,
						R.id.widgetlarge_odjazdy52, R.id.widgetlarge_odjazdy53);
		
			// to to co trzeba zrobic aby odswiezyc widget po kliknieciu - wyslac update
			Intent intent = new Intent(context, this.getClass());
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			
			// appWidgetId as the request code keeps each widget's refresh PendingIntent separate.
			// With no data URI, a tap also re-arms that widget's alarm in onReceive.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));			
			
			views.setOnClickPendingIntent(R.id.widget_iv_refresh, pendingIntent);

			// intent ktory powoduju ze widget otwiera programik na ekranie tego przystanku						
			Intent ii = new Intent(Intent.ACTION_MAIN);
			ii.addCategory(Intent.CATEGORY_LAUNCHER);
			ii.setComponent(new ComponentName("com.jaltevik", "com.jaltevik.activities.MainActivity"));				
			// b still refers to the entry that was last in the list before sorting, so the
			// activity opens on that entry's stop.
			ii.putExtra("nazwaPrzystanku",b.getStopName());	
			ii.putExtra("wiecznyIDPrzystanku",b.getStopId());	
			views.setOnClickPendingIntent(R.id.widget_main, PendingIntent.getActivity(context, appWidgetId, ii, PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT)));			
			
			
			appWidgetManager.updateAppWidget(appWidgetId, views);
			
		}
	}


	@Override
	public Class getProviderClass() {
		return TransAppWidgetProviderLarge.class;
	}
	
	@Override
	public String getUpdateAction() {
		return "JaltevikWidgetUpdateLarge";
	}


	/**
	 * Collects every non-null entry tied to this widget id, in list order. The result is empty
	 * rather than null when there are no matches.
	 */
	public ArrayList<DepartureInfo> findLines(int appWidgetId, ArrayList<DepartureInfo> lines) {
	
		 ArrayList<DepartureInfo> mojeLinie = new ArrayList<>();
					
		for (int i=0; i<lines.size();i++) {
			if (lines.get(i)==null) continue;
			if (lines.get(i).getWidgetId()==appWidgetId) mojeLinie.add(lines.get(i));
		}
		
		return mojeLinie;
	}
	
	/**
	 * Writes one row: the line name, the direction, and three departures. globalBus is the row
	 * container, whose visibility depends on whether an entry exists at lineIndex.
	 */
	public final void updateLineRow(Context context, RemoteViews views, ArrayList<DepartureInfo> mojeLinie, int lineIndex, int globalBus, int bus1, int bus2, int time1, int time2, int time3) {
	
		// A missing entry hides the whole row with GONE, so the row takes up no space in the
		// layout.
		if (mojeLinie==null || mojeLinie.size()<=lineIndex) {
			views.setViewVisibility(globalBus, View.GONE);
			return;
		}
		views.setViewVisibility(globalBus, View.VISIBLE);
		
		// Shortens the " PLUS" suffix of a line name to "+", so "12 PLUS" becomes "12+".
		views.setTextViewText(bus1, UtilsCommon.formatName(mojeLinie.get(lineIndex).getLineName().replace(" PLUS", "+")));
		views.setTextViewText(bus2, context.getString(R.string.symbol_arrow)+ " " + UtilsCommon.formatName(mojeLinie.get(lineIndex).getDirection()));
		
        // Builds the board again from the stored Departure using the current minute and day type.
        // The three strings in board.times fill the row's time fields.
        DepartureBoard board = mojeLinie.get(lineIndex).departure.getBoard( new Schedule.ScheduleKey(mojeLinie.get(lineIndex).getScheduleId()),  UtilsCommon.currentMinutes(), HolidayCalendar.getDayType());
		
		views.setTextViewText(time1, board.times[0]);
		views.setTextViewText(time2, board.times[1]);
		views.setTextViewText(time3, board.times[2]);		
		
	}
}
