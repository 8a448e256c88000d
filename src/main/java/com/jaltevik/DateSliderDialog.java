/*
 * Dialog for choosing a time of day and one of six day toggles for the departure display. The
 * toggles act as a single-choice group through onCheckedChanged. The time picker writes into the
 * shared calendar, and the title is rebuilt from the checked toggle plus that calendar's time. OK
 * passes the calendar, the today state and a ConstJ.DNI to the listener; RefreshState is one such
 * listener, storing the choice and refreshing MainActivity. Views are looked up in onCreate, so no
 * handler may run before it.
 */
package com.jaltevik;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.jaltevik.activities.MainActivity;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import java.util.Calendar;

public class DateSliderDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the chosen time. It is set in the constructor, replaced on restore, and changed in
     * place by timeChangedListener. getCalendar and the OK handler hand out this same object.
     */
    public Calendar calendar;

    public TimePicker timePicker;
    public int layoutResId;
    public ToggleButton todayToggle, mondayToggle, tuesdayThursdayToggle, fridayToggle, saturdayToggle, sundayToggle;
    /**
     * Set while onCheckedChanged changes toggles itself, so the listener calls that those
     * setChecked calls trigger return at once.
     */
    public boolean updating = false;
    /**
     * Becomes true at the end of onCreate. Until then, time changes update calendar and title but
     * never move the selection off today.
     */
    public boolean ready = false;

    public interface DateSliderListener {

        void onDateSelected(DateSliderDialog dialog, Calendar calendar, boolean runNowChecked, ConstJ.DNI dayOfTheWeek);
    }

    public DateSliderListener listener;

    public DateSliderDialog (Context context, int layoutResId, DateSliderListener listener, Calendar initialCalendar) {
        super(context);
        super.setTitle(null);
        this.listener = listener;
        // Only the time zone of initialCalendar is used. The calendar starts at the current moment
        // in that zone.
        this.calendar = Calendar.getInstance(initialCalendar.getTimeZone());

        this.layoutResId = layoutResId;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void updateTimePicker(Calendar calendar) {
        // Copies only hour and minute into the picker; date fields of the given calendar are
        // ignored.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    public void updateTitle() {
        // the last checked toggle decides the day label
        String title ="";
        if (todayToggle.isChecked()) {
            title = getContext().getString(R.string.dateslider_today);
        }
        if (mondayToggle.isChecked()) {
            title = getContext().getString(R.string.dateslider_monday);
        }
        if (tuesdayThursdayToggle.isChecked()) {
            title = getContext().getString(R.string.dateslider_tue_thu);
        }
        if (fridayToggle.isChecked()) {
            title = getContext().getString(R.string.dateslider_friday);
        }
        if (saturdayToggle.isChecked()) {
            title = getContext().getString(R.string.dateslider_saturday);
        }
        if (sundayToggle.isChecked()) {
            title = getContext().getString(R.string.dateslider_sunday);
        }

        // %tR appends the calendar's 24-hour time as HH:MM, such as 09:05 for 9:05, with no
        // separator after the day label. With no toggle checked, the title is the time alone.
        title += String.format("%tR", getCalendar());
        setTitle(title);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!updating) {
            updating = true; // prevent recursive

            mondayToggle.setChecked(false);
            tuesdayThursdayToggle.setChecked(false);
            fridayToggle.setChecked(false);
            todayToggle.setChecked(false);
            saturdayToggle.setChecked(false);
            sundayToggle.setChecked(false);

            buttonView.setChecked(true);

            if (buttonView.equals(todayToggle)) {
                // Choosing today resets the picker to the current hour and minute.
                updateTimePicker(Calendar.getInstance());
            }

            updateTitle();

            updating = false;
        }
    }

    public View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (null != listener) {
                ConstJ.DNI selectedDay = ConstJ.DNI.WTO;
                if (mondayToggle.isChecked()) {
                    selectedDay =  ConstJ.DNI.PON;
                }
                if (fridayToggle.isChecked()) {
                    selectedDay =  ConstJ.DNI.PIA;
                }
                if (saturdayToggle.isChecked()) {
                    selectedDay =  ConstJ.DNI.SOB;
                }
                if (sundayToggle.isChecked()) {
                    selectedDay =  ConstJ.DNI.NIE;
                }

                JaltevikApp.logMessage("DateSlider OK " + selectedDay + " " + todayToggle.isChecked() + " " + getCalendar());
                listener.onDateSelected(DateSliderDialog.this, getCalendar(), todayToggle.isChecked(), selectedDay);
            }
            DateSliderDialog.this.dismiss();
        }
    };

    public View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JaltevikApp.logMessage("DateSlider cancel");
            DateSliderDialog.this.dismiss();
        }
    };

    public TimePicker.OnTimeChangedListener timeChangedListener = (view, hourOfDay, minute) -> {
        // Each picker change is written into calendar before the title is redrawn, so the title
        // and the OK result use the new time.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        // while "today" is selected, switch to the toggle of the current day type
        if (todayToggle.isChecked() && ready) {
            // Each branch calls onCheckedChanged, which unchecks today, so later time changes keep
            // the day toggle picked here. WTO, SRO and CZW all select tuesdayThursdayToggle.
            // getDayType() is called again for each test.
            if (HolidayCalendar.getDayType() == ConstJ.DNI.PON) {
                onCheckedChanged(mondayToggle, true);
            }

            if (HolidayCalendar.getDayType() == ConstJ.DNI.WTO || HolidayCalendar.getDayType() == ConstJ.DNI.SRO || HolidayCalendar.getDayType() == ConstJ.DNI.CZW) {
                onCheckedChanged(tuesdayThursdayToggle, true);
            }

            if (HolidayCalendar.getDayType() == ConstJ.DNI.PIA) {
                onCheckedChanged(fridayToggle, true);
            }

            if (HolidayCalendar.getDayType() == ConstJ.DNI.SOB) {
                onCheckedChanged(saturdayToggle, true);
            }

            if (HolidayCalendar.getDayType() == ConstJ.DNI.NIE) {
                onCheckedChanged(sundayToggle, true);
            }
        }

        updateTitle();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JaltevikApp.logMessage("DateSlider start");

        MainActivity activity = MainActivity.getInstance();

        // A saved calendar replaces the constructed one before the picker is filled from it.
        if (savedInstanceState != null) {
            Calendar time = (Calendar) savedInstanceState.getSerializable("time");
            if (time != null) {
                calendar = time;
            }
        }

        setContentView(layoutResId);

        timePicker = findViewById(R.id.drawerTimepicker);
        timePicker.setIs24HourView(true);

        updateTimePicker(calendar);

        todayToggle = findViewById(R.id.drawerBtnBiezace);
        mondayToggle = findViewById(R.id.drawerBtnPon);
        tuesdayThursdayToggle = findViewById(R.id.drawerBtnWtCzw);
        fridayToggle = findViewById(R.id.drawerBtnPt);
        saturdayToggle = findViewById(R.id.drawerBtnSobota);
        sundayToggle = findViewById(R.id.drawerBtnNiedziela);

        // Today is checked before any listener is attached, so this does not run onCheckedChanged.
        todayToggle.setChecked(true);

        todayToggle.setOnCheckedChangeListener(this);
        mondayToggle.setOnCheckedChangeListener(this);
        tuesdayThursdayToggle.setOnCheckedChangeListener(this);
        fridayToggle.setOnCheckedChangeListener(this);
        saturdayToggle.setOnCheckedChangeListener(this);
        sundayToggle.setOnCheckedChangeListener(this);

        // Attached only after the picker was filled from calendar, so that initial fill is not
        // reported to this listener.
        timePicker.setOnTimeChangedListener(timeChangedListener);

        Button okButton = findViewById(R.id.dateSliderOkButton);
        okButton.setOnClickListener(okClickListener);

        Button cancelButton = findViewById(R.id.dateSliderCancelButton);
        cancelButton.setOnClickListener(cancelClickListener);

        // Typefaces are applied only when a MainActivity instance exists; otherwise the views keep
        // their default fonts.
        if (activity != null) {
            todayToggle.setTypeface(activity.getTypeface());
            mondayToggle.setTypeface(activity.getTypeface());
            tuesdayThursdayToggle.setTypeface(activity.getTypeface());
            fridayToggle.setTypeface(activity.getTypeface());
            saturdayToggle.setTypeface(activity.getTypeface());
            sundayToggle.setTypeface(activity.getTypeface());
            okButton.setTypeface(activity.getTypeface());
            cancelButton.setTypeface(activity.getTypeface());
        }

        updateTitle();

        ready = true;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Stored under the key onCreate reads back. A new Bundle is used when the superclass
        // returns none.
        bundle.putSerializable("time", getCalendar());
        return bundle;
    }

    /**
     * The time and day type the main screen shows departures for. Until a time is picked, and
     * again once "today" is confirmed, these follow the clock and HolidayCalendar.
     */
    public static class RefreshState implements DateSliderListener {
        public boolean set = false;
        public int minute;
        public ConstJ.DNI day;

        @Override
        public void onDateSelected(DateSliderDialog dialog, Calendar calendar, boolean runNowChecked, ConstJ.DNI dayOfTheWeek) {
            // Confirming with today checked clears set. The stored minute and day are still
            // overwritten but ignored by the getters.
            set = !runNowChecked;
            // Minutes since midnight, such as 14:30 giving 14 * 60 + 30 = 870.
            minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            day = dayOfTheWeek;
            update(set);
            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                activity.refreshDisplay("DateSlider");
            }
        }

        public boolean isSet() {
            return set;
        }

        /** The minute of the day, e.g. 545 for 9:05. */
        public int getSelectedTime() {
            if (set) {
                return minute;
            }
            // Without a stored pick, the current clock time in the default zone is recomputed on
            // every call.
            Calendar now = Calendar.getInstance();
            return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        }

        public ConstJ.DNI getSelectedDay() {
            return set ? day : HolidayCalendar.getDayType();
        }

        public Context getContext() {
            return JaltevikApp.getInstance();
        }

        /**
         * Shows the picked day and time as the main toolbar's subtitle, or clears it, so a screen
         * that is not showing the current departures says so.
         */
        public void update(boolean showSelection) {
            MainActivity activity = MainActivity.getInstance();
            // Does nothing before MainActivity exists or while its toolbar is null.
            if (activity != null && activity.toolbar != null) {
                activity.toolbar.setSubtitle(showSelection ? UtilsCommon.formatDayTime(minute, day) : null);
            }
        }
    }
}
