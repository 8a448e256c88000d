/*
 * Lets the user pick a day and keep one ticket-purchase reminder as an event in the device
 * calendar, mirrored in the default shared preferences. onCreate restores the day from the
 * "ticket_reminder" preference (or uses today), wires the switch and the date row, then checks the
 * calendar permissions. onResume and the permission result call loadReminderState, which reads the
 * matching event back from the calendar provider. Turning the switch on runs addReminder, which
 * picks a calendar and calls insertCalendarEvent; turning it off runs deleteReminder. The year,
 * month, day and eventId fields are shared by all of these, and ignoreNextCheck lets code move the
 * switch without the listener adding or deleting anything.
 */
package com.jaltevik.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.jaltevik.DebugLog;
import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;
import com.jaltevik.R;
import com.jaltevik.ThemeHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class KalendarzActivity extends BaseActivity {
	
	public SimpleDateFormat dateFormat;
	public final String separator="-";
	/**
	 * True when a reminder day is known, either from preferences in onCreate or from a calendar
	 * event found by loadReminderState; deleteReminder flips it, and loadReminderState sets it
	 * again right after.
	 */
	public boolean reminderSet=false;
	public int year;
	/**
	 * Zero-based as in Calendar (0 is January), both in the preference key and when passed to the
	 * date picker.
	 */
	public int month;
	public int day;
	public SwitchCompat reminderSwitch;
	public RelativeLayout dateRow;
	public TextView statusText;
	public TextView dateText;
	public DatePickerDialog datePickerDialog;
	public DatePickerDialog.OnDateSetListener dateSetListener;
	public int lastCalendarId=-1;
	/**
	 * Calendar row chosen in addReminder or onCalendarPicked; insertCalendarEvent writes it as the
	 * event's CALENDAR_ID.
	 */
	public int calendarId=-1;
	/**
	 * Event row id found by loadReminderState; it stays -1 until a matching event has been read,
	 * and deleteReminder deletes by it.
	 */
	public int eventId=-1;
	/**
	 * Filled in onCreate from a string resource; loadReminderState finds the reminder only by an
	 * event whose title equals this text.
	 */
	public String reminderTitle="";
	/**
	 * Set just before code changes the switch, so the listener skips addReminder or deleteReminder
	 * once; the listener clears it on the next change.
	 */
	public boolean ignoreNextCheck=false;
	public boolean permissionGranted = false;

	public SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// MainActivity.appInverted selects the layout; when it is false, the dark variant is used.
		int layout = MainActivity.appInverted ? R.layout.kalendarz_bilet : R.layout.kalendarz_bilet_dark;
		setContentView(layout);

		ThemeHelper.applyTheme(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

	    // Holds a key from buildReminderKey; splitting it on the separator gives back the year,
	    // the zero-based month and the day, in that order.
	    String reminderDate = prefs.getString("ticket_reminder", null);
	    // Although its key names a calendar, this preference holds the event id saved by
	    // loadReminderState; -1 means no event was recorded.
	    int calendarReminderId = prefs.getInt("ticket_reminder_calendar_id", -1);
	    
	    if (null==reminderDate){
	    	reminderSet=false;
	    }
	    else{
	    	String[] date = reminderDate.split(separator);
		    year = Integer.parseInt(date[0]);
			month = Integer.parseInt(date[1]);
			day = Integer.parseInt(date[2]);
			reminderSet=true;
	    }
		
		dateFormat = new SimpleDateFormat("dd MMMM yyyy, EEEE", new Locale("pl", "pl"));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.calendar_ticket_title);
		reminderTitle=getString(R.string.calendar_ticket_remind_buy_ticket);
		statusText=findViewById(R.id.kb_tv_status);
		dateText=findViewById(R.id.kb_tv_date);
		dateRow=findViewById(R.id.kb_rl_date);
	
		reminderSwitch=findViewById(R.id.kb_sc_reminder);

		//listener przycisku
		reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DebugLog.log("KalendarzActivity->", "scReminder.onCheckedChanged "+isChecked);
				
				// The status text follows the switch even when the add or delete step is skipped.
				if (isChecked){
					statusText.setText(R.string.calendar_ticket_status_set);
					if (ignoreNextCheck){
						ignoreNextCheck=false;
					}
					else
						addReminder();
				}
				else{
					statusText.setText(R.string.calendar_ticket_status_not_set);
					if (ignoreNextCheck){
						ignoreNextCheck=false;
					}
					else
						deleteReminder();
				}
				
				
				
			}
		});
		
		
		//listener zegara
		dateRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens on the current fields, so the picker starts on the last chosen, restored
				// or loaded day; dateSetListener is assigned later in onCreate, before any click
				// can reach this handler.
				datePickerDialog = new DatePickerDialog(KalendarzActivity.this, dateSetListener, year, month, day);
				datePickerDialog.show();
				
			}
		});
		
		Calendar shownDate = Calendar.getInstance();
		if (reminderSet){
			shownDate.set(year, month, day);
			// A saved day without a recorded event shows the switch off; with one, ignoreNextCheck
			// stops the listener from inserting the event a second time when the switch is turned
			// on here.
			if (calendarReminderId==-1)//bylo dawo, bylo nei usestawione
				reminderSwitch.setChecked(false);
			else{
				ignoreNextCheck=true;
				reminderSwitch.setChecked(true);
			}
			
		}
		else{
			year = shownDate.get(Calendar.YEAR);
			month = shownDate.get(Calendar.MONTH);
			day = shownDate.get(Calendar.DAY_OF_MONTH);
			
			reminderSwitch.setChecked(false);
		}
		
		dateText.setText(dateFormat.format(shownDate.getTime()));

		dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Choosing a different day while the switch is on turns it off, which runs
				// deleteReminder through the listener; the event is not moved to the new day.
				if ((year!=KalendarzActivity.this.year)||
						(month!=KalendarzActivity.this.month)||
						(day!=KalendarzActivity.this.day))
					reminderSwitch.setChecked(false);
				
				Calendar pickedDate = Calendar.getInstance();
				KalendarzActivity.this.year=year;
				KalendarzActivity.this.month=month;
				KalendarzActivity.this.day=day;
				pickedDate.set(KalendarzActivity.this.year, KalendarzActivity.this.month, KalendarzActivity.this.day);
				 
				dateText.setText(dateFormat.format(pickedDate.getTime()));
													
			}};

		//zobacz, czy masz permission
		if (
			(PermissionChecker.checkSelfPermission(this,Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) &&
			(PermissionChecker.checkSelfPermission(this,Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) )
		{
			//masz
			permissionGranted = true;
		}
		else
		{
			permissionGranted = false;
			//nie masz
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_CALENDAR))
			{
				// Shown when the system advises a rationale. The dialog can't be dismissed, so the
				// user either refuses, which closes the activity, or allows, which requests both
				// permissions with request code 9.
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.rtp_calendar_title)
						.setMessage(R.string.rtp_calendar_message)
						.setNegativeButton(R.string.rtp_label_not_allow, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								KalendarzActivity.this.finish();
							}
						})
						.setPositiveButton(R.string.rtp_label_allow, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(KalendarzActivity.this,
										new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
										9);
							}
						})
						.setCancelable(false)
						.show();

				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
			}
			else
			{
				// This is the same request as the dialog's allow button; the result arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
						9);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The up arrow closes the activity; super still runs after the break.
			case android.R.id.home:
				ThemeHelper.applyTheme(this);
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 9)
		{
			// Only the first result, READ_CALENDAR as ordered in the request, is checked. A
			// denial, or an empty result array from an interrupted request, closes the activity.
			if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				Toast.makeText(this,R.string.rtp_calendar_toast,Toast.LENGTH_LONG).show();

				ThemeHelper.applyTheme(this);
				finish();
			}
			else
			{
				permissionGranted = true;
				// This is the first load after the grant; from then on onResume reloads, because
				// permissionGranted is true.
				loadReminderState();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (permissionGranted)
			loadReminderState();
	}

	public final void addReminder(){
		DebugLog.log("KalendarzActivity->", "clickToAdd");
		
		//wyczysc czas z calendar i z picketa i porownaj
		Calendar now = new GregorianCalendar();
		now.set(GregorianCalendar.HOUR_OF_DAY,0);
		now.set(GregorianCalendar.MINUTE,0);
		now.set(GregorianCalendar.SECOND,0);
		now.set(GregorianCalendar.MILLISECOND, 0);
		
		GregorianCalendar timeOfAdding = new GregorianCalendar (year,month,day);
		timeOfAdding.set(GregorianCalendar.HOUR_OF_DAY,0);
		timeOfAdding.set(GregorianCalendar.MINUTE,0);
		timeOfAdding.set(GregorianCalendar.SECOND,0);
		timeOfAdding.set(GregorianCalendar.MILLISECOND, 0);
		
		DebugLog.log("KalendarzActivity->", "clickToAdd "+"picked="+timeOfAdding.toString()+" today="+now.toString());
		// Both sides are midnight in the default time zone, so any picked day up to and including
		// today is rejected; only tomorrow or later goes on.
		if ((timeOfAdding.before(now))||(timeOfAdding.equals(now)))
		{
			Toast.makeText(this, R.string.toast_calendar_date_should_by_from_future, Toast.LENGTH_SHORT).show();
			reminderSwitch.setChecked(false);
			statusText.setText(R.string.calendar_ticket_status_not_set);
		}
		else
		{
			// Lists every calendar the provider returns; column 0 is _ID, which both the
			// single-calendar branch and onCalendarPicked read.
			Cursor mCursor = managedQuery(Calendars.CONTENT_URI, new String[]{Calendars._ID, Calendars.ACCOUNT_NAME, Calendars.CALENDAR_DISPLAY_NAME, Calendars.NAME, Calendars.CALENDAR_COLOR}, null, null, null);
	        
			if (mCursor.getCount()==0){
				Toast.makeText(this, R.string.toast_calendar_not_find_with_account, Toast.LENGTH_LONG).show();
				reminderSwitch.setChecked(false);
				statusText.setText(R.string.calendar_ticket_status_not_set);
			}
			else if (mCursor.getCount()==1){
				mCursor.moveToFirst();
				calendarId=mCursor.getInt(0);
				insertCalendarEvent(timeOfAdding);
			}
			else{
				// With several calendars the user chooses one. The rows show the cursor's
				// display-name column, and the chosen row position is kept in the list view's tag
				// for onCalendarPicked.
				AlertDialog dialog = new AlertDialog.Builder(KalendarzActivity.this)
				.setSingleChoiceItems(mCursor, 0, Calendars.CALENDAR_DISPLAY_NAME, new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int id) {
						((AlertDialog) dialog).getListView().setTag(id);
					}
				})
				.setTitle(R.string.calendar_ticket_title_pick_calendar)
				.setPositiveButton(R.string.label_OK, (di,i) -> KalendarzActivity.this.onCalendarPicked(mCursor, timeOfAdding, di, i))
				.show();

				dialog.setOnCancelListener(di -> KalendarzActivity.this.onPickCancelled(di));
				// The first row comes checked, so OK without a tap takes it.
				dialog.getListView().setTag(0);

				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
			
			}
			
			// Runs right after the dialog is shown and before any pick, so with several calendars
			// it reads the state from before the insert; insertCalendarEvent reloads again once an
			// event has been added.
			loadReminderState();
		}
	}


	/**
	 * The tag holds the tapped row, or the preselected first one.
	 */
	private void onCalendarPicked(Cursor mCursor, GregorianCalendar timeOfAdding, DialogInterface dialog, int which)
	{
		// The positive button's which argument is not used. mCursor is the cursor the list was
		// built from, so the tagged row position maps straight to its _ID column.
		Integer posCursor = (Integer) ((AlertDialog) dialog).getListView().getTag();
		if (posCursor != null) {
			mCursor.moveToPosition(posCursor);
			calendarId=mCursor.getInt(0);
			insertCalendarEvent(timeOfAdding);
		}
	}

	/**
	 * Cancelling the picker leaves the switch and status showing no reminder. The flag keeps the
	 * listener from deleting a reminder that was never added.
	 */
	private void onPickCancelled(DialogInterface dialog)
	{
		ignoreNextCheck=true;
		reminderSwitch.setChecked(false);
		statusText.setText(R.string.calendar_ticket_status_not_set);
	}
	
	
	


	
	
	public final void deleteReminder(){
		DebugLog.log("KalendarzActivity->", "clickToDelete");

		removeCalendarEvent(eventId);

		// Flipped rather than cleared; loadReminderState below sets it from the provider anyway.
		reminderSet=!reminderSet;
		// commit writes synchronously, so both keys are gone before the reload; without
		// "ticket_reminder", the next onCreate falls back to today's date.
		prefs.edit().remove("ticket_reminder").commit();
		prefs.edit().remove("ticket_reminder_calendar_id").commit();
		
		loadReminderState();
	}
	
	@SuppressWarnings("deprecation")
	public final void removeCalendarEvent(int eventId){
		// The toast is shown whatever number of rows the delete removed.
		getContentResolver().delete(Events.CONTENT_URI, Events._ID + "=" + eventId, null);
		Toast.makeText(this, R.string.toast_calendar_remind_removed, Toast.LENGTH_SHORT).show();
		
	}

	/**
	 * Month is the zero-based Calendar value, so onCreate's split and parseInt give back exactly
	 * these three fields; for example, year Y, month 11 (December) and day 24 give "Y-11-24".
	 */
	public final String buildReminderKey()
	{
		StringBuilder reminderKey = new StringBuilder();
		reminderKey.append(year);
		reminderKey.append(separator);
		reminderKey.append(month);
		reminderKey.append(separator);
		reminderKey.append(day);
		return reminderKey.toString();
	}


	@SuppressWarnings("deprecation")
	public final void insertCalendarEvent(GregorianCalendar toAdd)
	{

		// The default zone id is stored with the event, so the provider reads DTSTART and DTEND in
		// the same local time as the midnight built in addReminder.
		TimeZone timeZone = TimeZone.getDefault();

		ContentResolver cr = getContentResolver();		
	    ContentValues values = new ContentValues();	    
	    // 43200000 ms is 12 × 3,600,000, so the event starts at 12:00 of the picked day, and
	    // 46800000 (13 h) ends it at 13:00.
	    values.put(Events.DTSTART, toAdd.getTimeInMillis()+43200000); 	// event starts 12 hours after midnight
	    values.put(Events.DTEND, toAdd.getTimeInMillis()+46800000); // event ends 1 hour after start
	    values.put(Events.TITLE, reminderTitle);
	    values.put(Events.DESCRIPTION, getString(R.string.calendar_ticket_record_message));
	    values.put(Events.CALENDAR_ID, calendarId);
	    values.put(Events.HAS_ALARM, 1);		//false = 0, true = 1
	    values.put(Events.EVENT_TIMEZONE, timeZone.getID());
	    values.put(Events.ALL_DAY, false);
	    cr.insert(Events.CONTENT_URI, values);
	    
	    Toast.makeText(this, R.string.toast_calendar_remind_set, Toast.LENGTH_SHORT).show();
		
		// Only the day key is saved here; the event-id key is written by loadReminderState below,
		// once it finds the inserted event.
		prefs.edit().putString("ticket_reminder", buildReminderKey()).apply();

		loadReminderState();
	}
	
	@SuppressWarnings("deprecation")
	public final void loadReminderState()
	{
		String[] mProjection = new String[]{Events._ID,Events.TITLE,Events.DTSTART};
		// Matches non-deleted events whose title equals reminderTitle, across all calendars; no
		// sort order is given, so with several matches moveToFirst takes whichever the provider
		// returns first.
		Cursor mCursor = managedQuery(Events.CONTENT_URI, mProjection,Events.TITLE + " =? AND "+Events.DELETED+"<>1", new String[]{reminderTitle}, null);

		// When nothing matches, only reminderSet changes; year, month, day, eventId and the
		// preferences keep their values.
		if (mCursor!=null && mCursor.getCount()>0 && mCursor.moveToFirst()){
			Date lastDate = new Date(mCursor.getLong(2));

			// The Date getters read DTSTART in the default time zone; getYear counts from 1900 and
			// getMonth is zero-based like the month field, so a noon start gives back the picked
			// day.
			year = lastDate.getYear()+1900;
		    month = lastDate.getMonth();
		    day = lastDate.getDate();
		    
		    eventId = mCursor.getInt(0);

			prefs.edit().putInt("ticket_reminder_calendar_id", eventId).apply();

		    reminderSet=true;
		}
	    else
	    	reminderSet=false;
	
	}

}
