/*
 * Lets the user edit route-search options (how many changes, start or finish time, which day and
 * which clock time) and hands them to the main activity's track list on save. onCreate reads the
 * starting values from the launching Intent, where a boolean extra picks one of two models. When
 * that extra is true, which is the default, the screen offers three change limits and a
 * start/finish choice; otherwise it offers only direct or indirect routes. Popup menus and a
 * 24-hour time picker update the fields and labels together and mark the screen modified. Save
 * calls saveOptions and finishes, while back and the home arrow go through
 * confirmDiscardAndFinish, which asks first only when something changed.
 */
package com.jaltevik.tracks;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.R;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.ThemeHelper;
import com.jaltevik.trcommonj.ConstJ;

import java.util.Calendar;

public class TrackOptionsActivity extends AppCompatActivity
{
    /**
     * Read from the "track_options_model_tr2" extra; it decides which popup menu, which track list
     * and which Intent extras are used.
     */
    public boolean isTr2Model = true;
    /**
     * Used only when isTr2Model is false; true allows indirect routes and false allows direct ones
     * only.
     */
    public boolean isWithChanges = true;
    /**
     * Used only when isTr2Model is true; its ordinal is what goes to the track list and to the
     * preferences.
     */
    public NewTrackList2.PrzesiadkiEnum changesLimit = NewTrackList2.PrzesiadkiEnum.PRZESIADKI2;
    /**
     * True means the time is a start time and false means a finish time; the row showing it is
     * visible only for the tr2 model.
     */
    public boolean isStartAt = true;
    /**
     * Day whose timetable is used; it is set to PON whenever the current day is chosen.
     */
    public ConstJ.DNI dayOfWeek;
    /**
     * True means planning from now; the clock time row is then greyed and disabled.
     */
    public boolean isCurrentDay = true;

    /**
     * Set by every menu choice and time pick and never cleared; it decides whether leaving asks
     * for confirmation.
     */
    public boolean isModified = false;

    public LinearLayout changesLayout;
    public LinearLayout whenLayout;
    public RelativeLayout timeLayout;
    public RelativeLayout clockTimeLayout;

    public TextView changesNumberText;
    public TextView changesLabelText;

    public TextView whenText;
    public TextView whenLabelText;
    public TextView timeText;
    public TextView timeLabelText;
    public TextView clockTimeText;

    /**
     * Minutes since midnight of the shown clock time, and the time the picker opens at. Only
     * formatTime writes this and departureMinutes, always to the same value; saveOptions sends
     * departureMinutes for tr2 and timeMinutes for tr1.
     */
    public int timeMinutes;
    public int departureMinutes;
    /**
     * Created once in onCreate and reused by each picker opened from the clock time row.
     */
    public TimePickerDialog.OnTimeSetListener timeSetListener;

    /**
     * Single exit path for back and the toolbar home arrow. With no changes it finishes at once.
     * Otherwise a dialog offers Cancel, which only closes the dialog and keeps the screen, and
     * Discard, which finishes without calling saveOptions.
     */
    public final void confirmDiscardAndFinish()
    {
        if (isModified)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setMessage(R.string.track_options_discard);

            alertDialogBuilder.setNegativeButton(R.string.label_Cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialogBuilder.setPositiveButton(R.string.label_Discard, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    TrackOptionsActivity.this.finish();
                }
            });

            alertDialogBuilder.show();
        }
        else
        {
            finish();
        }
    }

    // Formats the time as HH:MM and also stores it as minutes since midnight
    public final String formatTime(int hour, int minute)
    {
        // Pads single digits, so hour 7 and minute 5 give "07:05"; the inputs are not
        // range-checked.
        String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
        String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);

        // For example, 7:05 gives 7 * 60 + 5 = 425.
        timeMinutes = departureMinutes = hour * 60 + minute;

        return hourStr + ":" + minuteStr;
    }

    /**
     * Relabels the day row from isCurrentDay and dayOfWeek and turns the clock time row on or off.
     * onCreate calls it once, after reading the extras.
     */
    public final void updateTimeLabels()
    {
        if (isCurrentDay)
        {
            timeText.setText(R.string.track_options_now_departures);
            // Grey marks the clock time as inactive while planning from now.
            clockTimeText.setTextColor(getResources().getColor(R.color.material_darek_glowny2_szary));
            clockTimeLayout.setEnabled(false);
            // Current-day mode stores PON, the same default the time popup uses.
            dayOfWeek = ConstJ.DNI.PON;
        }
        else
        {
            // a picked day's clock time, readable on the light or the dark layout
            int dayClockColor = getResources().getColor(MainActivity.appInverted ? R.color.material_darek_glowny2_czarny : R.color.white);
            // WTO, SRO and CZW share one label. INVALID falls back to the "now" label with the
            // clock row disabled, even though isCurrentDay stays false.
            switch(dayOfWeek)
            {
                case PON:
                    timeText.setText(R.string.track_options_mon);
                    clockTimeText.setTextColor(dayClockColor);
                    clockTimeLayout.setEnabled(true);
                    break;
                case WTO:
                case SRO:
                case CZW:
                    timeText.setText(R.string.track_options_tue_thu);
                    clockTimeText.setTextColor(dayClockColor);
                    clockTimeLayout.setEnabled(true);
                    break;
                case PIA:
                    timeText.setText(R.string.track_options_fri);
                    clockTimeText.setTextColor(dayClockColor);
                    clockTimeLayout.setEnabled(true);
                    break;
                case SOB:
                    timeText.setText(R.string.track_options_sat);
                    clockTimeText.setTextColor(dayClockColor);
                    clockTimeLayout.setEnabled(true);
                    break;
                case NIE:
                    timeText.setText(R.string.track_options_sun);
                    clockTimeText.setTextColor(dayClockColor);
                    clockTimeLayout.setEnabled(true);
                    break;
                case INVALID:
                    timeText.setText(R.string.track_options_now_departures);
                    clockTimeText.setTextColor(dayClockColor);
                    clockTimeLayout.setEnabled(false);
                    break;
            }
        }
    }

    /**
     * Pushes the chosen values into the track list of the active model, taken from MainActivity's
     * shared instance. If that list is null, nothing is stored and the caller still finishes. The
     * first argument is a summary built from the visible labels, such as "<changes>; <when>;
     * <day>" for tr2 and "<changes>; <day>" for tr1.
     */
    public final void saveOptions()
    {
        if (isTr2Model)
        {
            NewTrackList2 trackList = MainActivity.getInstance().getTrackList2();
            if (trackList != null)
            {
                // tr2 gets the change limit as an ordinal, the start/finish flag and
                // departureMinutes.
                trackList.setOptionsValues(
                        changesNumberText.getText().toString() + "; " + whenText.getText().toString() + "; " + timeText.getText().toString(),
                        changesLimit.ordinal(),
                        isStartAt,
                        dayOfWeek,
                        departureMinutes,
                        isCurrentDay);
            }
        }
        else
        {
            NewTrackList trackList = MainActivity.getInstance().getTrackList();
            if (trackList != null)
            {
                // tr1 gets a plain yes/no for changes and timeMinutes, which holds the same value
                // as departureMinutes.
                trackList.setOptionsValues(
                        changesNumberText.getText().toString() + "; " + timeText.getText().toString(),
                        isWithChanges,
                        dayOfWeek,
                        timeMinutes,
                        isCurrentDay);
            }
        }
    }

    /**
     * Routes the hardware back button through the same confirmation as the home arrow.
     */
    @Override
    public void onBackPressed()
    {
        confirmDiscardAndFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When appInverted is set, tracklist_options_dialog is used, otherwise the dark layout;
        // the clock colors below follow the same flag.
        if (MainActivity.appInverted)
            setContentView(R.layout.tracklist_options_dialog);
        else
            setContentView(R.layout.tracklist_options_dialog_dark);

        ThemeHelper.applyTheme(this);


        Toolbar toolbar = (Toolbar) findViewById(R.id.options_toolbar);
        toolbar.setTitle(R.string.label_track_options);
        setSupportActionBar(toolbar);
        // The home arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);

        Intent intent = getIntent();
        // Missing extras fall back to defaults: the tr2 model, change index 0, start-at, day index
        // 0 and the current day.
        isTr2Model = intent.getBooleanExtra("track_options_model_tr2", true);
        if (isTr2Model)
        {
            // The same "track_options_changes" key is read as an int index here and as a boolean
            // for tr1, so the sender must write the type that matches the model. An index outside
            // the enum's range throws ArrayIndexOutOfBoundsException.
            changesLimit = NewTrackList2.PrzesiadkiEnum.values()[intent.getIntExtra("track_options_changes", 0)];
            isStartAt = intent.getBooleanExtra("track_options_when", true);
        }
        else
        {
            isWithChanges = intent.getBooleanExtra("track_options_changes", true);
        }
        // The day is an index into ConstJ.DNI.values(), and the same range rule applies.
        dayOfWeek = ConstJ.DNI.values()[intent.getIntExtra("track_options_day", 0)];
        isCurrentDay = intent.getBooleanExtra("track_options_day_current", true);



        changesNumberText = (TextView) findViewById(R.id.tl_options_tv_changes_number);
        changesLabelText = (TextView) findViewById(R.id.tl_options_tv_changes_label);
        whenText = (TextView) findViewById(R.id.tl_options_tv_when);
        whenLabelText = (TextView) findViewById(R.id.tl_options_tv_when_label);
        timeText = (TextView) findViewById(R.id.tl_options_tv_time);
        timeLabelText = (TextView) findViewById(R.id.tl_options_tv_time_label);
        clockTimeText = (TextView) findViewById(R.id.gaeli_tv_time);

        whenLayout = (LinearLayout) findViewById(R.id.tl_options_ll_when);
        changesLayout = (LinearLayout) findViewById(R.id.tl_options_ll_changes);

        // The start/finish row exists only for the tr2 model.
        whenLayout.setVisibility(isTr2Model ? View.VISIBLE : View.GONE);

        timeLayout = (RelativeLayout) findViewById(R.id.tl_options_rl_time);
        clockTimeLayout = (RelativeLayout) findViewById(R.id.tl_options_rl_clock_time);

        // Starts with the direct label. For tr2, PRZESIADKI0 keeps it; for tr1, only isWithChanges
        // replaces it.
        int res = R.string.label_track_direct;
        if (isTr2Model)
        {
            switch (changesLimit)
            {
                case PRZESIADKI0:
                    break;
                case PRZESIADKI1:
                    res = R.string.label_track_allow_change;
                    break;
                case PRZESIADKI2:
                    res = R.string.label_track_to_2_changes;
                    break;
            }
        }
        else
        {
            if (isWithChanges)
            {
                res = R.string.label_track_indirect;
            }
        }
        changesNumberText.setText(res);


        if (isStartAt)
        {
            whenText.setText(R.string.label_track_start_at);
        }
        else
        {
            whenText.setText(R.string.label_track_finish_at);
        }

        // Needs timeText, clockTimeText and clockTimeLayout found above and dayOfWeek read from
        // the Intent.
        updateTimeLabels();


        // Each tap builds a fresh popup anchored at the changes label, using the menu of the
        // active model.
        changesLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PopupMenu popupMenu = new PopupMenu(TrackOptionsActivity.this, changesLabelText);
                if (isTr2Model)
                {
                    popupMenu.getMenuInflater().inflate(R.menu.menu_popup_track_changes_tr2, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            int id = item.getItemId();

                            // The screen counts as modified even if the id matches no case.
                            isModified = true;
                            switch(id)
                            {
                                case R.id.action_track_change_0:
                                    changesNumberText.setText(R.string.label_track_direct);
                                    changesLimit = NewTrackList2.PrzesiadkiEnum.PRZESIADKI0;
                                    break;
                                case R.id.action_track_change_1:
                                    changesNumberText.setText(R.string.label_track_allow_change);
                                    changesLimit = NewTrackList2.PrzesiadkiEnum.PRZESIADKI1;
                                    break;
                                case R.id.action_track_change_2:
                                    changesNumberText.setText(R.string.label_track_to_2_changes);
                                    changesLimit = NewTrackList2.PrzesiadkiEnum.PRZESIADKI2;
                                    break;
                            }

                            // Written to preferences at once with commit, so the limit persists
                            // even if the user then discards the screen.
                            MainActivity.getInstance().prefs.edit().putInt("tr2maxprzes", changesLimit.ordinal()).commit();

                            return true;
                        }
                    });
                }
                else
                {
                    popupMenu.getMenuInflater().inflate(R.menu.menu_popup_track_changes_tr1, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            int id = item.getItemId();

                            isModified = true;
                            switch(id)
                            {
                                case R.id.action_track_change_0:
                                    changesNumberText.setText(R.string.label_track_direct);
                                    isWithChanges = false;
                                    break;
                                case R.id.action_track_change_1:
                                    changesNumberText.setText(R.string.label_track_indirect);
                                    isWithChanges = true;
                                    break;
                            }

                            // The same immediate write for tr1, stored as a boolean.
                            MainActivity.getInstance().prefs.edit().putBoolean("zPrzesiadkami", isWithChanges).commit();

                            return true;
                        }
                    });
                }
                popupMenu.show();
            }
        });


        // Reachable only for tr2, since the row is hidden otherwise; the choice lives only in
        // isStartAt until it is saved.
        whenLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PopupMenu popupMenu = new PopupMenu(TrackOptionsActivity.this, whenLabelText);
                popupMenu.getMenuInflater().inflate(R.menu.menu_popup_track_when, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        int id = item.getItemId();

                        isModified = true;
                        switch(id)
                        {
                            case R.id.action_track_when_start_at:
                                whenText.setText(R.string.label_track_start_at);
                                isStartAt = true;
                                break;
                            case R.id.action_track_when_finish_at:
                                whenText.setText(R.string.label_track_finish_at);
                                isStartAt = false;
                                break;
                        }

                        return true;
                    }
                });
                popupMenu.show();
            }
        });


        timeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PopupMenu popupMenu = new PopupMenu(TrackOptionsActivity.this, timeLabelText, Gravity.TOP);
                popupMenu.getMenuInflater().inflate(R.menu.menu_popup_track_time, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        int id = item.getItemId();

                        isModified = true;
                        // Cleared first, so each day item leaves it false and only the current
                        // item sets it back to true.
                        isCurrentDay = false;
                        switch(id)
                        {
                            case R.id.action_track_time_mon:
                                timeText.setText(R.string.track_options_mon);
                                clockTimeText.setTextColor( getResources().getColor(MainActivity.appInverted ? R.color.material_darek_glowny2_czarny : R.color.white) );
                                clockTimeLayout.setEnabled(true);
                                dayOfWeek = ConstJ.DNI.PON;
                                break;
                            // One entry stores WTO for the shared label, matching
                            // updateTimeLabels, where WTO, SRO and CZW show the same text.
                            case R.id.action_track_time_tue_thu:
                                timeText.setText(R.string.track_options_tue_thu);
                                clockTimeText.setTextColor( getResources().getColor(MainActivity.appInverted ? R.color.material_darek_glowny2_czarny : R.color.white) );
                                clockTimeLayout.setEnabled(true);
                                dayOfWeek = ConstJ.DNI.WTO;
                                break;
                            case R.id.action_track_time_fri:
                                timeText.setText(R.string.track_options_fri);
                                clockTimeText.setTextColor( getResources().getColor(MainActivity.appInverted ? R.color.material_darek_glowny2_czarny : R.color.white) );
                                clockTimeLayout.setEnabled(true);
                                dayOfWeek = ConstJ.DNI.PIA;
                                break;
                            case R.id.action_track_time_sat:
                                timeText.setText(R.string.track_options_sat);
                                clockTimeText.setTextColor( getResources().getColor(MainActivity.appInverted ? R.color.material_darek_glowny2_czarny : R.color.white) );
                                clockTimeLayout.setEnabled(true);
                                dayOfWeek = ConstJ.DNI.SOB;
                                break;
                            case R.id.action_track_time_sun:
                                timeText.setText(R.string.track_options_sun);
                                clockTimeText.setTextColor( getResources().getColor(MainActivity.appInverted ? R.color.material_darek_glowny2_czarny : R.color.white) );
                                clockTimeLayout.setEnabled(true);
                                dayOfWeek = ConstJ.DNI.NIE;
                                break;
                            case R.id.action_track_time_current:
                                timeText.setText(R.string.track_options_now_departures);
                                clockTimeText.setTextColor(getResources().getColor(R.color.material_darek_glowny2_szary));
                                clockTimeLayout.setEnabled(false);
                                // After this, saveOptions sends PON along with isCurrentDay true.
                                dayOfWeek = ConstJ.DNI.PON;		// default
                                isCurrentDay = true;
                                break;
                        }

                        return true;
                    }
                });
                popupMenu.show();
            }
        });


        // Called when the picker is confirmed. formatTime writes both minute fields and returns
        // the text to show, so 18:30 gives "18:30" and 1110 minutes.
        timeSetListener = new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minutes)
            {
                isModified = true;
                clockTimeText.setText(formatTime(hour, minutes));
            }
        };

        // The picker uses 24-hour mode; with timeMinutes at 425 it opens at hour 7, minute 5.
        clockTimeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker opens at the time shown.
                new TimePickerDialog(TrackOptionsActivity.this, timeSetListener, timeMinutes / 60, timeMinutes % 60, true).show();

            }
        });

        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY gives 0 to 23, so the default minute value stays within one day.
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        currentMinute = calendar.get(Calendar.MINUTE);
        // The key read depends on the model. For example, a given value of 545 becomes hour 9,
        // minute 5, shown as "09:05". If the extra is missing, the current time is used.
        if (!isCurrentDay)
        {
            // A chosen day keeps the time the planner sends, in minutes of the day.
            int given = intent.getIntExtra(isTr2Model ? "track_options_minute" : "track_options_second", currentHour * 60 + currentMinute);
            currentHour = given / 60;
            currentMinute = given % 60;
        }

        // "Now" starts at the current clock time; this also sets both minute fields.
        clockTimeText.setText(formatTime(currentHour, currentMinute));

    }

    /**
     * Adds the save action that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_options_dialog, menu);
        return true;
    }

    /**
     * Written only in onCreate, where they hold the clock time shown at creation.
     */
    public int currentHour; public int currentMinute;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Saves and then finishes without asking, whatever isModified says.
            case R.id.action_dialog_save:
                saveOptions();
                TrackOptionsActivity.this.finish();
                break;

            case android.R.id.home:
                confirmDiscardAndFinish();
                break;
        }

        // Every item, including the two handled above, is also passed to the superclass, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }
}
