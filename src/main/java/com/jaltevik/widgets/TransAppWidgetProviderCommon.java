/*
 * Holds the behaviour shared by the widget providers: finding and numbering widget ids, a ban
 * list, cleanup on delete, and a per-minute refresh alarm. Subclasses supply the provider class,
 * an update-action string and the actual drawing in updateWidgets. onReceive handles
 * APPWIDGET_UPDATE itself: it removes banned ids, re-arms the alarm for updates that did not come
 * from the alarm, and calls updateWidgets. Banned ids are kept in the "bannedWidgetID" preference
 * as "|id|" tokens. Every lookup that uses widget indices goes through filterBannedIds first.
 */
package com.jaltevik.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.jaltevik.DepartureInfo;
import com.jaltevik.PendingIntentFlags;
import com.jaltevik.TransportDatabase;
import com.jaltevik.JaltevikApp;

import java.util.ArrayList;
import java.util.Calendar;

abstract public class TransAppWidgetProviderCommon extends AppWidgetProvider {
	
	/**
	 * rozsylam broadcast "NotifyNewWidget", miedzy innymi do moich widgetow, ze dodalem widget
	 */
	public static void notifyNewWidget(Context context) {
		try {
			Intent intent = new Intent();
			intent.setAction("NotifyNewWidget");
			// Setting the package limits this broadcast to receivers inside the app itself.
			// onReceive answers it by redrawing all of the provider's widgets.
			intent.setPackage(context.getPackageName());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	public abstract Class getProviderClass();
	
	/**
	 * @param context
	 * @param providerClass
	 * @return ids of the widgets of the given provider class, without the banned ones
	 */
	public static int[] getWidgetIds(Context context, Class providerClass) {
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		// a to wskazuje ktore widgety uaktualniac
		ComponentName widgetComponent = new ComponentName(context,providerClass);
		int[] widgetsIds = appWidgetManager.getAppWidgetIds(widgetComponent);
		
		// The returned order follows what AppWidgetManager returns, and that order defines every
		// widget index used elsewhere.
		return filterBannedIds(widgetsIds,context);
	}


	
	/**
	 * Zwraca indeks widgetu o podanym Id
	 * @param appWidgetId
	 * @param context
	 * @return the index or -1 if no such Id
	 */
	public  int getWidgetIndex(int appWidgetId, Context context, Class providerClass) {
		// Finds the position of appWidgetId in the filtered id list, so banned widgets do not take
		// up index slots.
		int[] ids = getWidgetIds(context, providerClass);
		int result=-1;

		for (int i = 0; i<ids.length; i++) {
			if (appWidgetId == ids[i]) {
				result=i;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Zwraca id widgetu o podanym indeksie
	 * @param index
	 * @param context
	 * @return the widget id or -1 if no such index
	 */
	public static  int getWidgetId(int index, Context context, Class providerClass) {
		int[] ids = getWidgetIds(context, providerClass);
		int result=-1;
		
		// An index at or past the end of the list yields -1.
		if (index<ids.length) {
			result=ids[index];
		}
		
		return result;
	}	
	
	/**
	 * @param ban - widgetIndex, counted from 1
	 */
	public static void banWidget(Context context, int ban, Class providerClass) {
		JaltevikApp.logMessage("TransAppWidgetProviderCommon banWidgetId "+ban+" " + providerClass.toString());
		// ban is counted from 1, so it is shifted to a 0-based index and then turned into a widget
		// id. If that index is out of range, the id becomes -1, and "|-1|" is stored.
		ban = getWidgetId(ban-1, context, providerClass);
		SharedPreferences sp = context.getSharedPreferences("com.jaltevik_preferences", Context.MODE_PRIVATE);
		// Each id is wrapped in bars, so a preference such as "|5||12|" bans ids 5 and 12.
		String banStr = sp.getString("bannedWidgetID","")+"|"+ban+"|";
		sp.edit().putString("bannedWidgetID",banStr).apply();

	}
	
	/* filters out banned widgets
	 */
	public static int[] filterBannedIds(int[] IDs, Context context) { 
		String banned = context.getSharedPreferences("com.jaltevik_preferences", Context.MODE_PRIVATE).getString("bannedWidgetID","");
		// Returns the same array object when nothing is banned or the input is empty.
		if (banned.length()<=0 || IDs.length<=0) return IDs; // nic nie jest zbanowane lub nie ma widgetow
		//zliczam ile jest zbanowanych
		int countBanned=0;
		// Matching on "|id|" with the bars avoids false hits: a banned "|15|" does not match id 5.
		for (int i =0; i<IDs.length; i++) if (banned.contains("|"+IDs[i]+"|")) countBanned++;
		if (countBanned==IDs.length) return new int [0]; 
		if (countBanned>0) { // filtruje
			// utworze tablice na niezbanowane
			int[] filtered = new int[IDs.length-countBanned];
			int pos=0;
			for (int i =0; i<IDs.length; i++)
				if (!banned.contains("|"+IDs[i]+"|")) filtered[pos++]=IDs[i];
			IDs=filtered;
		}
			
		return IDs;
	}

	public abstract void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean hasData);
	
	public abstract String getUpdateAction() ;
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		TransportDatabase db = TransportDatabase.getInstance(context);
		
		// usuwa to z SharedDate
		SharedPreferences sharedData = context.getSharedPreferences("com.jaltevik_preferences", Context.MODE_PRIVATE);
		String banned = sharedData.getString("bannedWidgetID","");
		for (int i : appWidgetIds) {

			db.deleteWidget(i);
			// Removes the deleted id's token so that a new widget given the same id later does not
			// start out banned.
			banned = banned.replace("|"+i+"|","");
			sharedData.edit().putString("bannedWidgetID",banned).commit();	
			
			// usuwa to z Alarmu
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context, 
					0 /* no requestCode */, 
					createUpdateIntent(i), 
					PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
		
		db.close();		
		
		// The broadcast makes the remaining widgets redraw, because their indices may have shifted
		// after the deletion.
		notifyNewWidget(context);
	}


	public Intent createUpdateIntent(int id) {
		Intent intent = new Intent();
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.setComponent(new ComponentName("com.jaltevik", getProviderClass().getName()));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
		// The data URI "<updateAction>://widget/id/<id>" differs per widget. Because intent
		// equality ignores extras, this URI is what keeps each widget's alarm PendingIntent
		// separate even though all use request code 0.
		intent.setData(Uri.withAppendedPath(Uri.parse(getUpdateAction() + "://widget/id/"), String.valueOf(id)));
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if ("NotifyNewWidget".equals(action)) {
			
			int[] widgetIds = getWidgetIds(context, getProviderClass());
			if (widgetIds!= null && widgetIds.length>0) { // jesli ma jakis
				// After this refresh, NotifyNewWidget still reaches super.onReceive through the
				// else branch below.
				updateWidgets(context, AppWidgetManager.getInstance(context), widgetIds, true);
			}
		}		
		
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {

			int[] filteredAppWidgetIds = new int [] {};
			Bundle userExtra = intent.getExtras();
			
			if (userExtra != null) {
				int[] appWidgetIds = userExtra.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (appWidgetIds!= null && appWidgetIds.length>0)
					filteredAppWidgetIds = filterBannedIds(appWidgetIds,context); // odfiltruj zbanowane
			}
			
			// ustawiaj alarm tylko gdy intent nie pochodzi z alarmu
			String scheme = intent.getScheme();
			// Alarm intents carry the update-action scheme. Intents from the system or from a
			// refresh tap have none, so only those arm new alarms.
			if (!getUpdateAction().equals(scheme)) {
				for (int i : filteredAppWidgetIds) {
					// pierwsza aktualizacja 3 s po nastepnej pelnej minucie, potem co minute
                    long alarmTime = SystemClock.elapsedRealtime() - Calendar.getInstance().get(Calendar.SECOND) * 1000 + 63000L;
					
	    	        PendingIntent alarmIntent = PendingIntent.getBroadcast(
	    	        		context, 
	    	        		0 /* no requestCode */, 
	    	        		createUpdateIntent(i), 
	    	        		PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
	    	        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    	        // Elapsed-realtime alarms repeat every 60 s and do not wake the device. Each
	    	        // new setRepeating call replaces the earlier alarm with the same
	    	        // PendingIntent.
	    	        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, alarmTime, 60000L, alarmIntent);
				}
				
				updateWidgets(context, AppWidgetManager.getInstance(context), filteredAppWidgetIds, true);
			}
			
			if (filteredAppWidgetIds!=null && filteredAppWidgetIds.length>0) {
				// hasData is true only for intents without a data URI, so alarm ticks pass false.
				updateWidgets(context, AppWidgetManager.getInstance(context), filteredAppWidgetIds, intent.getData()==null);
			}
		}
		else 
        super.onReceive(context, intent);
	}
	
	
	// onReceive obsluguje APPWIDGET_UPDATE samo, wiec tu nie dochodzi
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		int i = 1 / 0;
	}



	/**
	 * Returns the saved widget entries for one city. The database is closed before the list is
	 * returned.
	 */
	public ArrayList<DepartureInfo> loadLines(Context context, int city) {

		TransportDatabase db = TransportDatabase.getInstance(context);
		ArrayList<DepartureInfo> lines = db.getWidgets(city);
		db.close();
		
		return lines;
	}
}
