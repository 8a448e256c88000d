/*
 * Fills the small home-screen widgets, each of which shows one saved stop, line and direction with
 * its next three departures. updateWidgets reads the selected city and its saved widget entries
 * from TransportDatabase. It then matches each widget id to an entry and chooses one of three
 * layouts: a too-many notice, a blank placeholder, or the departures view. The departures view's
 * style depends on the invert and transparency preferences. Each widget gets a refresh button that
 * sends an update broadcast back to this provider, and a tap target that opens the main activity
 * for its line.
 */
package com.jaltevik.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class TransAppWidgetProvider extends TransAppWidgetProviderCommon {

	
	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
	}	


	@Override
	public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean hasData) {
		
		int n = appWidgetIds.length;

		// All widget settings live in the same private preferences file. The city id under
		// "miasto" defaults to 0 and selects which saved entries are loaded.
		SharedPreferences prefs = context.getSharedPreferences("com.jaltevik_preferences", Context.MODE_PRIVATE);
		int cityId = prefs.getInt("miasto", 0);
		ArrayList<DepartureInfo> lines =  loadLines(context, cityId);
		// A null result from loadLines leaves every widget as it is for this round.
		if (lines==null) return;
		
		//czy odwrocic?		
		SharedPreferences sharedPureInvert = context.getSharedPreferences("com.jaltevik_preferences", Context.MODE_PRIVATE);
		boolean inverted = sharedPureInvert.getBoolean(context.getString(R.string.prefs_widgetinvert), false);
		RemoteViews views =null;
		int white = context.getResources().getColor(R.color.white);
		int black = context.getResources().getColor(R.color.material_darek_glowny2_czarny);
		// The inverted layouts use black text and the others white, but here this colour is
		// applied only to the third departure field.
		int texts = inverted?black:white;
		
		int maxWidgets = 8; 
		
		for (int i = 0; i < n; i++) {
			int appWidgetId = appWidgetIds[i];
			
			// The index is the widget's position among its provider's non-banned ids, and it is
			// shown to the user as wi + 1. When a widget is banned or removed, the widgets after
			// it are renumbered.
			int wi = getWidgetIndex(appWidgetId, context, this.getProviderClass());
			
			// Only the first eight widgets, indices 0–7, get content. Any later widget shows a
			// notice with the limit and its own number instead.
			if (wi>=maxWidgets) {
				// 8 widgetow wystarczy
				views=new RemoteViews(context.getPackageName(), inverted?R.layout.widgeti41_toomuch:R.layout.widget41_toomuch);
				views.setTextViewText(R.id.widgettoomuch_linia, String.format(context.getString(R.string.label_widget_to_much_widgets), maxWidgets));
				views.setTextViewText(R.id.widgettoomuch_nr, String.valueOf(wi+1));
				appWidgetManager.updateAppWidget(appWidgetId, views);				
				continue;
			}

			DepartureInfo mojaLinia = findLine(appWidgetId, lines);
			
			// wi < 0 means the id is not in the filtered list, for example because it is banned. A
			// null mojaLinia means no saved entry is tied to this id yet. Either way the widget
			// shows a placeholder naming the city and widget number, and a tap opens the main
			// activity.
			if (wi<0 || mojaLinia==null) {
				// mam nowy widget
				views=new RemoteViews(context.getPackageName(), inverted?R.layout.widgeti41_blank:R.layout.widget41_blank);
				
				views.setTextViewText(R.id.widgetblank_nr, String.valueOf(wi+1));
				views.setTextViewText(R.id.widgetblank_linia1, TransportDatabase.getInstance(context).getCityName(cityId)
						+String.format(context.getString(R.string.label_widget_widget_number), wi+1));
				
				Intent ii = new Intent(Intent.ACTION_MAIN);
				ii.addCategory(Intent.CATEGORY_LAUNCHER);
				ii.setComponent(new ComponentName("com.jaltevik", "com.jaltevik.activities.MainActivity"));				
				
				// Using appWidgetId as the request code keeps one PendingIntent per widget.
				// Otherwise FLAG_UPDATE_CURRENT would let widgets overwrite each other's intent.
				PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, ii, PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
				views.setOnClickPendingIntent(R.id.widget_main, pi);				
				appWidgetManager.updateAppWidget(appWidgetId, views);
				continue;
			}


			SharedPreferences sp = context.getSharedPreferences("com.jaltevik_preferences", Context.MODE_PRIVATE);
			// The transparency preference is stored as a string and parsed here. A non-numeric
			// value makes parseInt throw, and any number other than 0, 20, 40, 60, 80 or 100 falls
			// back to the opaque layout.
			int transparentIndicator = Integer.parseInt(sp.getString(context.getString(R.string.prefs_widgettrans), "0"));

			switch (transparentIndicator) {
            case 0:
                views=new RemoteViews(
                        context.getPackageName(),
                        inverted ? R.layout.widgeti0_41 : R.layout.widget0_41
                );
                break;
            case 20:
                views=new RemoteViews(
                        context.getPackageName(),
                        inverted ? R.layout.widgeti20_41 : R.layout.widget20_41
                );
                break;
            case 40:
                views=new RemoteViews(
                        context.getPackageName(),
                        inverted ? R.layout.widgeti40_41 : R.layout.widget40_41
                );
                break;
            case 60:
                views=new RemoteViews(
                        context.getPackageName(),
                        inverted ? R.layout.widgeti60_41 : R.layout.widget60_41
                );
                break;
            case 80:
                views=new RemoteViews(
                        context.getPackageName(),
                        inverted ? R.layout.widgeti80_41 : R.layout.widget80_41
                );
                break;
            case 100:
                views=new RemoteViews(
                        context.getPackageName(),
                        inverted ? R.layout.widgeti100_41 : R.layout.widget100_41
                );
                break;
            default:
                views=new RemoteViews(
                        context.getPackageName(),
                        inverted ? R.layout.widgeti0_41 : R.layout.widget0_41
                );
                break;
            }
			
			views.setTextViewText(R.id.widget_nr, String.valueOf(wi+1));
			
            views.setTextViewText(R.id.widget_przystanek, UtilsCommon.formatName(mojaLinia.getStopName()));
            // Replaces spaces in the line name with line breaks, so each word of a multi-word name
            // goes on its own row.
            views.setTextViewText(R.id.widget_linia, mojaLinia.getLineName().replace(" ", "\n" ));
            views.setTextViewText(R.id.widget_kierunek, context.getString(R.string.symbol_arrow)+ " " + UtilsCommon.formatName(mojaLinia.getDirection()));

            Schedule.ScheduleKey key = new Schedule.ScheduleKey(mojaLinia.getScheduleId());
            
			Departure departure = new Departure(
					JaltevikApp.getTransitDataModel(),
					sp.getBoolean(context.getString(R.string.prefs_underscore),true),
					mojaLinia.getStopId(), mojaLinia.getPatternId(), mojaLinia.getPatternId());
            // Computes the departures for this stop and pattern from the current minute of the day
            // and today's day type. The first three entries of board.times fill the three slots.
            DepartureBoard board = departure.getBoard(key, UtilsCommon.currentMinutes(), HolidayCalendar.getDayType());

			views.setTextViewText(R.id.widget_odjazdy1, board.times[0]);
			views.setTextViewText(R.id.widget_odjazdy2, board.times[1]);
			views.setTextViewText(R.id.widget_odjazdy3, board.times[2]);
			views.setTextColor(R.id.widget_odjazdy3, texts);
			
			// to to co trzeba zrobic aby odswiezyc widget po kliknieciu - wyslac update
			Intent intent = new Intent(context, this.getClass());
			// This intent carries no data URI, so onReceive sees a scheme that differs from
			// getUpdateAction(). That makes it re-arm the per-minute alarm as well as redraw.
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));					
			views.setOnClickPendingIntent(R.id.widget_iv_refresh, pendingIntent);	

			// intent ktory powoduju ze widget otwiera programik na ekranie tego przystanku
			Intent ii = new Intent(Intent.ACTION_MAIN);
			ii.addCategory(Intent.CATEGORY_LAUNCHER);
			ii.setComponent(new ComponentName("com.jaltevik", "com.jaltevik.activities.MainActivity"));	
			ii.putExtra("nazwaPlikuLinii", mojaLinia.getLineFile());
			// These extras let the main activity open directly on this widget's line and pattern.
			ii.putExtra("wiecznyIdPatternu", mojaLinia.getPatternId());
			views.setOnClickPendingIntent(R.id.widget_main, PendingIntent.getActivity(context, appWidgetId, ii, PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT)));				

			
			// uaktualnia widgety
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	@Override
	public Class getProviderClass() {
		return TransAppWidgetProvider.class;
	}
	

	@Override
	public String getUpdateAction() {
		// Used as the URI scheme of alarm-sent update intents, which is how onReceive tells alarm
		// ticks apart from other updates for this provider.
		return "JaltevikWidgetUpdate";
	}

	
	/**
	 * Returns the first non-null entry whose widget id matches, or null if there is none. Null
	 * entries in the list are skipped.
	 */
	public DepartureInfo findLine(int appWidgetId, ArrayList<DepartureInfo> lines) {

        for (int i =0; i<lines.size(); i++) {
		    if (lines.get(i)!=null && lines.get(i).getWidgetId()==appWidgetId) return lines.get(i);
        }
		
		return null;
	}
}
