/*
 * Shows the departure timetable of one line at one stop as a list with one row per hour, plus a
 * footnote legend, a day-type picker and menu actions for sharing, favourites, route markers and
 * home-screen widgets. onCreate reads the intent extras and picks the header from busStopView. It
 * then calls one of two loaders: loadBusTimetable when the city model is a FavoritesListModel
 * (transport mode, TR2 model), loadLineTimetable otherwise (TransitDataModel). Each loader fills
 * the name fields and header, builds an adapter that turns minute values into TimetableRow
 * entries, and rebuilds the legend. The time popup changes the shared dayType and calls
 * reloadTimetable, and the share, copy and widget actions later read fields the loaders set, such
 * as routeKey, routeNumber and childNumber.
 */
package com.jaltevik.buslist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.BusLine;
import com.jaltevik.DepartureEntry;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.ThemeHelper;
import com.jaltevik.TransitDataModel;
import com.jaltevik.DebugLog;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.LineFinder;
import androidx.appcompat.widget.PopupMenu;
import com.jaltevik.DepartureInfo;
import com.jaltevik.LineInfo;
import com.jaltevik.DepartureFilter;
import com.jaltevik.WidgetSaver;
import com.jaltevik.HolidayCalendar;
import com.jaltevik.DepartureBoard;
import com.jaltevik.BusLine2;
import com.jaltevik.BusStop;
import com.jaltevik.StopLines;
import com.jaltevik.SettingsLauncher;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;
import com.jaltevik.widgets.TransAppWidgetProvider;
import com.jaltevik.widgets.TransAppWidgetProviderCommon;
import com.jaltevik.widgets.TransAppWidgetProviderLarge;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Views and state are public fields shared by the loaders, the menu handlers and the inner
 * adapters; the adapters are non-static inner classes, so they read busLine and dayType straight
 * from this instance.
 */
public class BusDetailsStopTimetableActivity extends AppCompatActivity {

	public LinearLayout topbarLineLayout;
	public LinearLayout topbarStopLayout;
    public ListView timetableList;
    public RelativeLayout legendLayout;
    public TextView legendToggle;
    public TextView timeText;
    public View separatorView;
    public LinearLayout timeLayout;
    public TextView timeLabel;
    public Toolbar toolbar;
	/**
	 * Day type whose departures are listed; starts from HolidayCalendar.getDayType() and is
	 * replaced by the time popup before each reload.
	 */
	public ConstJ.DNI dayType;
    /**
     * Assigned in onCreate before the first load, because loadLineTimetable reads its display
     * state to fetch footnote symbols.
     */
    public MainActivity mainActivity;

	/**
	 * From the "busIdx" extra, -1 when missing; the favourite icon and the line favourite action
	 * act only when it is 0 or more.
	 */
	public int busIndex =-1;
	/**
	 * Index into the displayed or filtered stop list; loadBusTimetable recomputes it in line view
	 * from the stop's permanent id.
	 */
	public int stopNumber = -1;
	/**
	 * Position of the stop within the line; both loaders can overwrite the intent value in stop
	 * view, and share, copy and widget actions pass it on.
	 */
	public int childNumber = -1;
	/**
	 * From the "nrslupkanaliscie" extra; -1 keeps the stop found by id, 0 or more replaces it with
	 * the TR2 stop at that index.
	 */
	public int channelStopNumber = -1;
	/**
	 * Set to the stop's id in loadLineTimetable and passed as the second argument of
	 * buildRouteText and getFirstDepartureText.
	 */
	public int routeNumber  = -1;
	/**
	 * True shows the stop header, hides the goto-stop action and makes the favourite action toggle
	 * the stop; false shows the line header and toggles the line.
	 */
	public boolean busStopView=true;
	/**
	 * Decided once in onCreate; selects the loader for both the first load and every reload.
	 */
	public boolean isTransportMode = false;
	/**
	 * The three names are filled by the loaders and go into the DepartureInfo saved for a small
	 * widget.
	 */
	public String busName = "";
	public String stopName = "";
	public String lineName = "";
	/**
	 * File name of the matched BusLine; stays null in transport mode and when loadLineTimetable
	 * finds no matching line.
	 */
	public String routeKey = null;
	/**
	 * Copies of the "pat" and "stop" extras in transport mode, -1 otherwise; both are stored with
	 * a small widget.
	 */
	public int patternIndex = -1;
	public int stopIndex = -1;

    /**
     * TR2 line at busIndex; StopTimetableAdapter reads it to fetch departures, so it must be set
     * before the adapter is built.
     */
    public LineInfo busLine;


    @Override
    public void onBackPressed() {
        if (legendLayout.getVisibility() == View.VISIBLE)
        {
            hideLegend();
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The appInverted flag also picks the light or dark variant of the list row and legend row
        // layouts.
        setContentView(MainActivity.appInverted ? R.layout.bus_stop_timetable :R.layout.bus_stop_timetable_dark);

        ThemeHelper.applyTheme(BusDetailsStopTimetableActivity.this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        timetableList = (ListView) findViewById(R.id.bstt_list);
        legendLayout = (RelativeLayout) findViewById(R.id.bstt_rl_legend);
        legendToggle = (TextView) findViewById(R.id.bstt_tv_legend);
		timeText = (TextView) findViewById(R.id.bstt_tv_time);
		timeLabel = (TextView) findViewById(R.id.bstt_tv_label_time);
        separatorView = findViewById(R.id.bstt_v2);

        topbarLineLayout = (LinearLayout) findViewById(R.id.bstt_ll_topbar_line);
		topbarStopLayout = (LinearLayout) findViewById(R.id.bstt_ll_topbar_stop);
        timeLayout = (LinearLayout) findViewById(R.id.bstt_ll_time);

		// Missing extras give busIdx -1, busStopView false, and 0 for stopNr and childNumber.
		busIndex = getIntent().getIntExtra("busIdx", -1);
		busStopView =getIntent().getBooleanExtra("busStopView",false);
		stopNumber = getIntent().getIntExtra("stopNr", 0);
		childNumber = getIntent().getIntExtra("childNumber", 0);
		DebugLog.log("BusDetailsStopTimetableActivity->", "onCreate busIdx=" + busIndex + " stopNumber=" + stopNumber + " childNumber=" + childNumber);

		if (busStopView) {
			topbarLineLayout.setVisibility(View.GONE);
			topbarStopLayout.setVisibility(View.VISIBLE);
		} else {
			topbarLineLayout.setVisibility(View.VISIBLE);
			topbarStopLayout.setVisibility(View.GONE);
		}

        // Tapping the legend toggle opens the legend; tapping the separator closes it.
        legendToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLegend();
            }

        });


        separatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLegend();
            }

        });
        // Starts on the current day type, matching the "now" text set on the next line.
        dayType = HolidayCalendar.getDayType();
		timeText.setText(R.string.track_options_now_departures);
		// Every popup choice, including an unknown one, reapplies the theme and reloads, so the
		// list always matches the day shown in timeText.
		timeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(BusDetailsStopTimetableActivity.this, timeLabel, Gravity.TOP);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.menu_popup_track_time, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.action_track_time_current:
								timeText.setText(R.string.track_options_now_departures);
								dayType = HolidayCalendar.getDayType();
								break;

							case R.id.action_track_time_mon:
								timeText.setText(R.string.track_options_mon);
								dayType = ConstJ.DNI.PON;
								break;

							case R.id.action_track_time_tue_thu:
								timeText.setText(R.string.track_options_tue_thu);
								dayType = ConstJ.DNI.WTO;
								break;

							case R.id.action_track_time_fri:
								timeText.setText(R.string.track_options_fri);
								dayType = ConstJ.DNI.PIA;
								break;

							case R.id.action_track_time_sat:
								timeText.setText(R.string.track_options_sat);
								dayType = ConstJ.DNI.SOB;
								break;

							case R.id.action_track_time_sun:
								timeText.setText(R.string.track_options_sun);
								dayType = ConstJ.DNI.NIE;
								break;

							// An unknown item leaves dayType unchanged but still causes a reload.
							default:
								break;
						}

						ThemeHelper.applyTheme(BusDetailsStopTimetableActivity.this);
						reloadTimetable();

						return true;
					}
				});
				popup.show();
			}
		});

		// Only a FavoritesListModel city model switches to the TR2-based loader; any other model
		// uses TransitDataModel.
		if (JaltevikApp.getCityModel() instanceof FavoritesListModel) {
			this.isTransportMode = true;
		}

		mainActivity = MainActivity.getInstance();
		if (isTransportMode) {
			loadBusTimetable();
		} else {
			loadLineTimetable();
		}
    }

	/**
	 * Re-runs the loader chosen in onCreate; each loader replaces the adapter and clears the
	 * legend rows first, so repeated calls do not stack rows.
	 */
	public final void reloadTimetable() {
		if (isTransportMode) {
			loadBusTimetable();
		} else {
			loadLineTimetable();

		}
	}


	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_bus_details_stop_timetable, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem ulubione = menu.findItem(R.id.action_favorite);
        if (busIndex >= 0) {
			boolean isLineOrStopFavoriteTemp;
			if (busStopView) {
				isLineOrStopFavoriteTemp = JaltevikApp.getCityModel().isStopFavorite(stopNumber);
				if (isLineOrStopFavoriteTemp) {
					ulubione.setIcon(R.drawable.ic_menu_ulubione_white_full);
				} else {
					ulubione.setIcon(R.drawable.ic_menu_ulubione_white);
				}
			} else {
				isLineOrStopFavoriteTemp = JaltevikApp.getCityModel().isLineFavorite(busIndex);
				if (isLineOrStopFavoriteTemp) {
					ulubione.setIcon(R.drawable.ic_menu_ulubione_white_full);
				} else {
					ulubione.setIcon(R.drawable.ic_menu_ulubione_white);
				}
			}
        }


        // In stop view the goto-stop action is hidden, so it is only reachable from line view.
        if (busStopView) {
            MenuItem gotoLineItem = menu.findItem(R.id.action_goto_stop);
            gotoLineItem.setVisible(false);
        }

        return true;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String texts = "";
        Intent shareIntent;

        switch (item.getItemId()) {
            case android.R.id.home:
                BusDetailsStopTimetableActivity.this.finish();
				break;
            case R.id.action_share:
				// Only stop view outside transport mode uses the route text, built from routeKey
				// and routeNumber set by loadLineTimetable; every other case uses the city model
				// summary for busIndex and childNumber.
				if (busStopView) {
					if (isTransportMode) {
						texts = buildDepartureText(busIndex, childNumber);
					} else {
						texts = buildRouteText(routeKey, routeNumber);
					}
				} else {
					texts = buildDepartureText(busIndex, childNumber);
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, texts);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.label_chooser_share_departure)));
                return true;
            case R.id.action_copy:
				if (busStopView) {
					if (isTransportMode) {
						texts = buildDepartureText(busIndex, childNumber);
					} else {
						texts = buildRouteText(routeKey, routeNumber);
					}
				} else {
					texts = buildDepartureText(busIndex, childNumber);
				}

				// The text is shown in a toast and put on the clipboard obtained from the main
				// activity instance.
				Toast.makeText(BusDetailsStopTimetableActivity.this, texts, Toast.LENGTH_SHORT).show();
                ClipboardManager clipboard = (ClipboardManager) MainActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(texts);

                return true;
            case R.id.action_as_rout_start:
                JaltevikApp.logMessage("BusDetailsStopTimetableActivity stop poczatek");

                // The boolean selects the marker: true for the route start, false for the route
                // finish.
                SettingsLauncher.setRouteMarker(JaltevikApp.getCityModel(), stopNumber, true);
                BusDetailsStopTimetableActivity.this.finish();
                return true;
            case R.id.action_as_rout_finish:
                JaltevikApp.logMessage("BusDetailsStopTimetableActivity stop koniec");
                SettingsLauncher.setRouteMarker(JaltevikApp.getCityModel(), stopNumber, false);
                BusDetailsStopTimetableActivity.this.finish();
                return true;
            case R.id.action_show_on_map:
                SettingsLauncher.showOnMap(JaltevikApp.getCityModel(), stopNumber);
                return true;
			case R.id.action_favorite:
				// The icon is set from the state before the toggle, so after toggleVisibleStop it
				// shows the new state; the toast appears only when adding.
				if (busStopView) {
					if (JaltevikApp.getCityModel().isStopFavorite(stopNumber)) {
						item.setIcon(R.drawable.ic_menu_ulubione_white);
					} else {
						item.setIcon(R.drawable.ic_menu_ulubione_white_full);
						Toast.makeText(MainActivity.getInstance(), R.string.toast_stop_added_to_favorites, Toast.LENGTH_SHORT).show();
					}
					JaltevikApp.getCityModel().toggleVisibleStop(stopNumber);
				} else {

					// The line favourite is toggled only for a valid busIndex; otherwise the
					// action does nothing but still returns true.
					if (busIndex >= 0) {
						if (JaltevikApp.getCityModel().isLineFavorite(busIndex)) {
							item.setIcon(R.drawable.ic_menu_ulubione_white);
						} else {
							item.setIcon(R.drawable.ic_menu_ulubione_white_full);
							Toast.makeText(MainActivity.getInstance(), R.string.toast_line_added_to_favorites, Toast.LENGTH_SHORT).show();
						}
						JaltevikApp.getCityModel().toggleLineFavorite(busIndex);
					}
				}
                return true;
            case R.id.action_add_to_big_widget:
				int bigAppWidgetIds[] = TransAppWidgetProviderCommon.getWidgetIds(BusDetailsStopTimetableActivity.this, TransAppWidgetProviderLarge.class);
				// The widget takes a stop id. Transport mode maps stopNumber through the TR2 model;
				// otherwise stopNumber indexes the store's filtered stops.
				int stopId = isTransportMode ?
						JaltevikApp.getTr2Model().getStopIdAt(stopNumber) :
						JaltevikApp.getTransitDataModel().filteredStops.get(stopNumber).id;
				SettingsLauncher.addToWidget(bigAppWidgetIds, stopId, this);
				return true;
            case R.id.action_add_to_small_widget:
                // The chooser lists at most eight small widgets, labelled from 1; with ten widgets
                // the user sees entries 1 to 8.
                int appWidgetIds[] = TransAppWidgetProviderCommon.getWidgetIds(BusDetailsStopTimetableActivity.this, TransAppWidgetProvider.class);

                AlertDialog.Builder builder = new AlertDialog.Builder(BusDetailsStopTimetableActivity.this);
                if (appWidgetIds.length > 0) {

                    final String[] textArray = new String[Math.min(appWidgetIds.length, 8)];
                    for (int i = 0; i < textArray.length; i++) {
                        textArray[i] = String.format(getString(R.string.label_widget_put_to_widget_number), i + 1);
                    }
                    builder.setTitle(R.string.dialog_pick_widget_title);

                    builder.setSingleChoiceItems(textArray, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.getInstance();
                            JaltevikApp.logMessage("BusList widget maly wstawdo " +which);
                            // The chosen position is mapped to a widget id; a negative id saves
                            // nothing and leaves the dialog open.
                            int appWidgetId = TransAppWidgetProviderCommon.getWidgetId(which,BusDetailsStopTimetableActivity.this, TransAppWidgetProvider.class);
                            if (appWidgetId >= 0) {
								// Departure texts for PON, SOB and NIE are stored. Stop view takes
								// them from the TR2 model in transport mode or from
								// TransitDataModel by routeKey and routeNumber; line view always
								// asks the city model by busIndex and childNumber.
								DepartureInfo di = busStopView ? new DepartureInfo(appWidgetId,
										MainActivity.getCityId(),
										isTransportMode ? JaltevikApp.getTr2Model().getDepartureText(busIndex, childNumber, ConstJ.DNI.PON) : JaltevikApp.getTransitDataModel().getFirstDepartureText(routeKey, routeNumber, ConstJ.DNI.PON),
										isTransportMode ? JaltevikApp.getTr2Model().getDepartureText(busIndex, childNumber, ConstJ.DNI.SOB) : JaltevikApp.getTransitDataModel().getFirstDepartureText(routeKey, routeNumber, ConstJ.DNI.SOB),
										isTransportMode ? JaltevikApp.getTr2Model().getDepartureText(busIndex, childNumber, ConstJ.DNI.NIE) : JaltevikApp.getTransitDataModel().getFirstDepartureText(routeKey, routeNumber, ConstJ.DNI.NIE),
										JaltevikApp.getCityModel().getStopLegend(busIndex, childNumber), routeKey,
										busName, stopName, lineName,
										patternIndex, stopIndex
								)
										: new DepartureInfo(appWidgetId,
										MainActivity.getCityId(),
										JaltevikApp.getCityModel().getDepartureText(busIndex, childNumber, ConstJ.DNI.PON),
										JaltevikApp.getCityModel().getDepartureText(busIndex, childNumber, ConstJ.DNI.SOB),
										JaltevikApp.getCityModel().getDepartureText(busIndex, childNumber, ConstJ.DNI.NIE),
										JaltevikApp.getCityModel().getStopLegend(busIndex, childNumber), routeKey,
										busName, stopName, lineName,
										patternIndex, stopIndex
								);

                                // The widget entry is saved before the dialog closes.
                                WidgetSaver.save(BusDetailsStopTimetableActivity.this, di, true);
                                dialog.dismiss();
                            }
                        }
                    });
                    AlertDialog alertDialog1 = builder.create();
                    alertDialog1.show();
                } else {
                    // With no small widgets the user gets an information dialog instead of a
                    // chooser.
                    builder.setTitle(R.string.dialog_no_widgets_title).setMessage(R.string.dialog_no_small_widgets_message).setPositiveButton(R.string.label_OK, null);
                    AlertDialog alertDialog1 = builder.create();
                    alertDialog1.show();
                    // The positive button is read after show(), once the dialog has created it, to
                    // recolour its text.
                    alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));

                }
                return true;
            case R.id.action_goto_stop:

				// Clears the stop filter, then asks the main activity's stop list, when the
				// activity exists, to expand and scroll to stopNumber.
				JaltevikApp.getCityModel().setStopFilter("");
				DebugLog.log("BusDetailsStopTimetableActivity->", "actionGotoStop position=0 stopNumber=" + stopNumber);

				MainActivity mainActivityTemp = MainActivity.getInstance();
				if (mainActivityTemp != null) {

					mainActivityTemp.getStopList().expandAndScrollToPos(stopNumber);
				}

                // Result code 105 is returned to the caller before closing.
                setResult(105);
                BusDetailsStopTimetableActivity.this.finish();
                return true;

        }


        return super.onOptionsItemSelected(item);
    }

	/**
	 * Delegates to the city model; used for every share, copy and widget text except stop view
	 * outside transport mode.
	 */
	public final String buildDepartureText(int busIndex, int childNumber) {
		return JaltevikApp.getCityModel().getDepartureSummary(busIndex, childNumber);
	}

	/**
	 * Despite the parameter name, callers pass routeNumber, which loadLineTimetable sets to the
	 * stop's id.
	 */
	public final String buildRouteText(String routeKey, int stopNumber) {
		return JaltevikApp.getTransitDataModel().getDepartureForLine(routeKey, stopNumber);
	}

	/**
	 * Opening the legend hides its toggle; hideLegend restores it.
	 */
	public final void showLegend() {
		legendLayout.setVisibility(View.VISIBLE);
		legendToggle.setVisibility(View.GONE);
		Animation animation = AnimationUtils.loadAnimation(BusDetailsStopTimetableActivity.this, R.anim.busall_anim_show);
		legendLayout.setAnimation(animation);
		legendLayout.animate();
	}

	/**
	 * Restores the toggle even when the last load found no footnotes, since the loaders only set
	 * its visibility while loading.
	 */
	public final void hideLegend() {
		legendLayout.setVisibility(View.GONE);
		legendToggle.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(BusDetailsStopTimetableActivity.this, R.anim.busall_anim_hide);
		legendLayout.setAnimation(animation);
		legendLayout.animate();
	}

	/**
	 * Builds the list from the TR2 model. busLine must be set before the adapter is created, because
	 * StopTimetableAdapter reads busLine and dayType from this activity. "pat" and "stop" default
	 * to 0, the other two extras to -1.
	 */
	public final void loadBusTimetable() {
		int patternId = getIntent().getIntExtra("pat", 0);
		int stopId = getIntent().getIntExtra("stop", 0);
		channelStopNumber = getIntent().getIntExtra("nrslupkanaliscie", -1);
		int orderInPattern = getIntent().getIntExtra("numerwpatternie", -1);

        // busIndex indexes the TR2 model's displayed lines; the adapter created below reads this
        // field.
        busLine = JaltevikApp.getTr2Model().getDisplayedLines().get(busIndex);
		this.patternIndex = patternId;
		this.stopIndex = stopId;

        // Line found by pattern id; used only to collect the legend ids further down.
        LineInfo busInfo2 = JaltevikApp.getTr2Model().findLineById(patternId);


        StopTimetableAdapter timetableAdapter;

        LineFinder lineFinder = null;

		this.lineName = busLine.details;
        // Stop view takes the stop from the displayed stops at stopNumber and works out
        // childNumber as the stop's place in the line.
        if (busStopView) {
            lineFinder = JaltevikApp.getTr2Model().getDisplayedStops().get(stopNumber);
			stopName = lineFinder.getName();
            toolbar.setTitle(UtilsCommon.formatName(lineFinder.getName()));

            TextView busNameTextView = (TextView) this.findViewById(R.id.bstt_tv_bus_name);
            TextView stopDirectionFromTextView = (TextView) this.findViewById(R.id.bstt_tv_stop_direction_form);
            TextView stopDirectionToTextView = (TextView) this.findViewById(R.id.bstt_tv_stop_direction_to);
			this.busName = busLine.number;
            busNameTextView.setText(busName);
			this.childNumber = JaltevikApp.getTr2Model().findStopIndexInLine(this.busIndex, lineFinder.getPermanentId());
            stopDirectionFromTextView.setText(UtilsCommon.formatName(busLine.directionName) + " " + getString(R.string.symbol_arrow));
            stopDirectionToTextView.setText(UtilsCommon.formatName(busLine.details));
        } else {
            // Line view looks the stop up by its favourite id and recomputes stopNumber from its
            // permanent id.
            lineFinder = JaltevikApp.getTr2Model().findFavoriteStopById(stopId);
            TextView stopNameTextView = (TextView) this.findViewById(R.id.bstt_tv_stop_name);
			this.stopNumber = JaltevikApp.getTr2Model().findStopPositionById(lineFinder.getPermanentId());
			DebugLog.log("BusDetailsStopTimetableActivity->", "initTR2" + " stoNumber=" + this.stopNumber + " wieczneId=" + lineFinder.getPermanentId());
			// The channel stop replaces lineFinder after stopNumber was computed, so stopNumber
			// still refers to the stop found by id while the name, adapter and legend use the
			// replacement.
			if (channelStopNumber >= 0) {
                lineFinder = JaltevikApp.getTr2Model().stops[channelStopNumber];

            }
            if (busLine != null) {

                toolbar.setTitle(UtilsCommon.formatName(busLine.getTitle()));
                this.busName= busLine.number;
            }
			stopName = lineFinder.getName();
            stopNameTextView.setText(UtilsCommon.formatName(lineFinder.getName()));
        }

        // The "numerwpatternie" extra is passed as fromMinutes; the adapter uses it only when
        // busLine is limited.
        timetableAdapter = new StopTimetableAdapter(MainActivity.getInstance(), orderInPattern, lineFinder);


        timetableList.setAdapter(timetableAdapter);
        // Scrolls to the row of the current hour, or to the top row when no row matches.
        timetableList.setSelection(timetableAdapter.selectedIndex);

        LinearLayout legendLinearLayout = (LinearLayout) findViewById(R.id.bstt_ll_legend);
        // Removes rows left by an earlier load before the new legend is added.
        legendLinearLayout.removeAllViews();

        // Legend ids are collected for the pattern's line, the selected day type and the chosen
        // stop.
        HashSet<Integer> legendsId = DepartureFilter.getLegendIds(busInfo2, dayType, 0, -1, lineFinder);

        // Keyed by legend key, so two ids with the same key keep the text read last, and rows
        // appear in HashMap order rather than id order.
        HashMap<String, String> legends = new HashMap<>();
        Iterator<Integer> legendsIterator = legendsId.iterator();
        while (legendsIterator.hasNext()) {
            Integer legendId = legendsIterator.next();
            legends.put(JaltevikApp.getTr2Model().getLegendKey(legendId), JaltevikApp.getTr2Model().getLegendText(legendId));
        }

        if (legends.size() > 0) {
            // A toggle hidden for a day without footnotes shows again, unless the legend is open.
            legendToggle.setVisibility(legendLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            Iterator<String> it = legends.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                LinearLayout row = (LinearLayout) getLayoutInflater().inflate((MainActivity.appInverted ? R.layout.tablicaodjazdowprzypis : R.layout.tablicaodjazdowprzypis_dark), null, false);
                TextView textViewKey = (TextView) row.findViewById(R.id.tablicaprzypiskey);
                textViewKey.setText(key);
                TextView textViewValue = (TextView) row.findViewById(R.id.tablicaprzypisvalue);
                textViewValue.setText(legends.get(key));

                legendLinearLayout.addView(row);
            }
        } else {
            // No footnotes for this day hides the toggle; the legend panel itself keeps its
            // visibility.
            legendToggle.setVisibility(View.GONE);

        }
    }

    public final void loadLineTimetable() {
        // "liniaName1" is the line name and "liniaName2" its direction; both are matched against
        // the stop's schedule below.
        String busNameTemp = getIntent().getStringExtra("liniaName1");
        String lineNameTemp = getIntent().getStringExtra("liniaName2");
        String stopNameTemp = getIntent().getStringExtra("stopName");
        this.stopName = stopNameTemp;
		this.lineName = lineNameTemp;

		int[] departureTimes = null;
		int itemCount = 0;
        String symbols = null;
		try {
			TransitDataModel store = JaltevikApp.getTransitDataModel();
			// stopNumber indexes filteredStops; an index out of range throws, is caught below, and
			// leaves departureTimes null, so the list is emptied.
			BusStop stop = store.filteredStops.get(this.stopNumber);
			StopLines stopSchedule = JaltevikApp.getTransitDataModel().getStopSchedule(stop);
			BusLine clickedBusLine = null;
            // routeNumber is set before the search, so it holds the stop id even when no line
            // matches.
            this.routeNumber = stop.id;

			// Name and direction match case-insensitively; line view also requires the entry's
			// stopIndex to equal childNumber, while stop view takes the first name and direction
			// match.
			for (BusLine searchedLine : stopSchedule.entries) {
				if (searchedLine.lineName.equalsIgnoreCase(busNameTemp)
						&& searchedLine.direction.equalsIgnoreCase(lineName)
						&& (busStopView || searchedLine.stopIndex == childNumber)) {
					clickedBusLine = searchedLine;
					break;
				}
			}


			if (clickedBusLine != null) {
				this.routeKey = clickedBusLine.fileName;
				if (busStopView) {
					// the stop's place in the line, as the line screen sends it
					this.childNumber = clickedBusLine.stopIndex;
				}
				// Minute values for the selected day type; values of 1440 and above are treated by
				// the adapter as after midnight.
				departureTimes = clickedBusLine.departure.getDepartureMinutes(0, dayType);

				itemCount = departureTimes == null ? 0 : departureTimes.length;
				symbols = clickedBusLine.departure.getSymbols(mainActivity.getDisplayState().getContext(), dayType);
			}
			// the header is filled in even when no matching line was found
			if (busStopView) {
				// Stop view reads the line's name and route from linesByKey; without a match the
				// header shows only the arrow.
				BusLine2 route = clickedBusLine != null ? store.linesByKey.get(clickedBusLine.fileName) : null;

				TextView busNameTextView = (TextView) this.findViewById(R.id.bstt_tv_bus_name);
				TextView stopDirectionFromTextView = (TextView) this.findViewById(R.id.bstt_tv_stop_direction_form);
				TextView stopDirectionToTextView = (TextView) this.findViewById(R.id.bstt_tv_stop_direction_to);
				toolbar.setTitle(UtilsCommon.formatName(stopName));
				if (route != null) {

					this.busName = route.name;

					busNameTextView.setText(busName);

					stopDirectionFromTextView.setText(UtilsCommon.formatName(route.description) + " " + getString(R.string.symbol_arrow));
					stopDirectionToTextView.setText(UtilsCommon.formatName(route.route));
				} else {
					busNameTextView.setText(null);
					stopDirectionFromTextView.setText(R.string.symbol_arrow);
					stopDirectionToTextView.setText("");
				}
			} else {
				// Line view titles the screen with line and direction, for example line "12"
				// towards "X" gives "12 → X" before formatName.
				this.busName = busNameTemp;
				toolbar.setTitle(UtilsCommon.formatName(busNameTemp + " \u2192 " + lineNameTemp));
				TextView stopNameTextView = (TextView) this.findViewById(R.id.bstt_tv_stop_name);
				stopNameTextView.setText(UtilsCommon.formatName(stopNameTemp));
			}
		} catch (Exception e) {
			// ignored, whatever was loaded so far is shown
		}
		// The map is filled by the LineTimetableAdapter constructor, so it must be built before
		// the legend rows below are created from it.
		HashMap<String, String> legends = new HashMap<>();

		LineTimetableAdapter timetableAdapter;
		// A null array removes the adapter; an empty array still gets an adapter holding only the
		// top row.
		if (departureTimes == null) {
			timetableList.setAdapter(null);
		} else {
			// itemCount equals the array length, so the display limit never cuts the list.
			timetableAdapter = new LineTimetableAdapter(MainActivity.getInstance(), departureTimes, legends, symbols, itemCount);
			timetableList.setAdapter(timetableAdapter);
			timetableList.setSelection(timetableAdapter.selectedIndex);
		}


		LinearLayout legendLinearLayout = (LinearLayout) findViewById(R.id.bstt_ll_legend);
		legendLinearLayout.removeAllViews();
		if (legends.size() > 0) {
			// A toggle hidden for a day without footnotes shows again, unless the legend is open.
			legendToggle.setVisibility(legendLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

			Iterator<String> it = legends.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				LinearLayout row = (LinearLayout) getLayoutInflater().inflate((MainActivity.appInverted ? R.layout.tablicaodjazdowprzypis : R.layout.tablicaodjazdowprzypis_dark), null, false);
				TextView textViewKey = (TextView) row.findViewById(R.id.tablicaprzypiskey);
				textViewKey.setText(key);
				TextView textViewValue = (TextView) row.findViewById(R.id.tablicaprzypisvalue);
				textViewValue.setText(legends.get(key));

				legendLinearLayout.addView(row);
			}
		} else {
			legendToggle.setVisibility(View.GONE);

		}
	}

    /**
     * Row kinds: type 0 (the default) is an hour with its departures, type 1 the blank top row,
     * type 2 the next-day label.
     */
    public class TimetableRow {
        public int type = 0;
        public Spannable hourLabel = null;
        public List<Spannable> departures = new ArrayList<>();
    }

	/**
	 * Holder kept in each row view's tag so getView finds the child views without searching again.
	 */
	public class TimetableRowView {
		public TextView label;
		public LinearLayout times;
		public HorizontalScrollView scrollView;
		public TextView hour;
		public TextView departures;


		public TimetableRowView(TextView label, LinearLayout times, HorizontalScrollView scrollView, TextView hour, TextView departures) {
			this.label = label;
			this.times = times;
			this.scrollView = scrollView;
			this.hour = hour;
			this.departures = departures;
		}
	}

	/**
	 * Turns plain minute values and a two-character-per-departure symbol string into hour rows,
	 * and fills the caller's legend map as it goes.
	 */
	public class LineTimetableAdapter extends BaseAdapter {
		public List<TimetableRow> rows = null;
		public int selectedIndex = 0;
		public int count = 0;

		public LineTimetableAdapter(MainActivity mainActivity, int[] departureTimes, HashMap<String, String> legends, String symbols, int displayLimit) {
			super();
			int firstValid = 0;
			boolean justStarted = false;
			int[] departureTimes2 = departureTimes;
			// skip leading entries with negative times
			for (int i1 = 0; i1 < departureTimes.length; i1++) {
				if (!justStarted && departureTimes[i1] >= 0) {
					justStarted = true;
					firstValid = i1;
				}
			}


			if (justStarted) {
				departureTimes2 = new int[departureTimes.length - firstValid];
				System.arraycopy(departureTimes, firstValid, departureTimes2, 0, departureTimes.length - firstValid);
			}

			int displayCount =  departureTimes2.length;

			boolean underscoreEnabled = mainActivity.isUnderscoreEnabled();

			this.rows = new ArrayList<>();

			// The blank top row always comes first, so count is at least 1 and hour rows start at
			// index 1.
			TimetableRow tr = new TimetableRow();
			tr.type = 1;
			rows.add(tr);

			boolean leadTime = true;
			for (int i = 0; i < Math.min(displayLimit, displayCount); i++) {
				int lastDepIndex = Math.max(0, i - 1);
				// A new row opens for the first departure and whenever the hour changes: 359 lies
				// in hour 5 and 360 in hour 6, so 360 starts a row.
				if (leadTime || (departureTimes2[i]) / 60 != (departureTimes2[lastDepIndex]) / 60) {
					tr = new TimetableRow();

					this.rows.add(tr);

					//jesli tym juz byla nowa godzina to wypisz ja
					if (leadTime || (departureTimes2[i]) / 60 != (departureTimes2[lastDepIndex]) / 60) {
						// Times past midnight get a "»" prefix and wrap around: 1505 gives 25 %
						// 24, label "»1", while 545 gives "9".
						String hourTemp = (departureTimes2[i] >= 24 * 60 ? "»" : "") + (departureTimes2[i] / 60 % 24);

						tr.hourLabel = Spannable.Factory.getInstance().newSpannable(hourTemp);

						// Only times before minute 1440 can become the selected row, so
						// after-midnight hours never match the clock. A later matching row
						// overwrites an earlier one.
						if (departureTimes2[i] < 1440 && departureTimes2[i] / 60 % 24 == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
							this.selectedIndex = rows.size() - 1;
						}
					}
					leadTime = false;
				}
				String currSymbol = null;
				// symbols holds two characters per departure of the whole list, skipped ones
				// included: entry 3 uses characters 6 and 7. If the string is too short the symbol
				// stays null; a blank pair becomes "".
				if (symbols != null && symbols.length() >= (firstValid + i) * 2 + 2) {
					String symbolTemp = symbols.substring((firstValid + i) * 2, (firstValid + i) * 2 + 2);
					if (symbolTemp.trim().length() == 0)
						currSymbol = "";
					else
						currSymbol = symbolTemp;
				}

				// Each entry is built without colour and then prefixed with the row's hour label
				// and a colon, so a departure in hour 9 starts with "9:".
				SpannableStringBuilder departure = DepartureBoard.buildEntry(underscoreEnabled, null, currSymbol, null, null, departureTimes2[i], null, false, true, 0);

				departure.insert(0, ":");
				departure.insert(0, tr.hourLabel);
				tr.departures.add(departure);

				// The condition reduces to a non-empty pair other than "**": blank pairs and "**"
				// add no legend entry. The key is transformSearch of the symbol and the text its
				// normalizeText; an equal key overwrites.
				if (currSymbol != null) {
					if ((currSymbol.length() > 0 || currSymbol.equals("**"))
							&& !currSymbol.equals("**")) {//czasem zdarzaja sie puste - bez legendy
						String legendZnak = JaltevikApp.getTransitDataModel().transformSearch(currSymbol);
						legends.put(legendZnak, JaltevikApp.getTransitDataModel().normalizeText(currSymbol));
					}
				}

			}


			// The row count is fixed at construction; changing the day type builds a new adapter.
			this.count = rows.size();
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int index) {
			// Items and ids are unused; rows are read from the rows list by position in getView.
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {

			TextView label;
			LinearLayout times;
			HorizontalScrollView scroll;

			TextView hour;
			TextView departures;

			TimetableRowView rowView;

			// A new view is inflated only when none is recycled; recycled views bring their holder
			// in the tag.
			if (null == view) {
				view = getLayoutInflater().inflate((MainActivity.appInverted ? R.layout.bus_stop_timetable_list_item : R.layout.bus_stop_timetable_list_item_dark), parent, false);
				label = (TextView) view.findViewById(R.id.bsttli_tv_label);
				times = (LinearLayout) view.findViewById(R.id.bsttli_ll);

				scroll = (HorizontalScrollView) view.findViewById(R.id.bsttli_hsv);
				hour = (TextView) view.findViewById(R.id.bsttli_tv_hour);
				departures = (TextView) view.findViewById(R.id.bsttli_tv_departure_times);
				rowView = new TimetableRowView(label, times,scroll, hour, departures);
				view.setTag(rowView);
			} else {
				rowView = (TimetableRowView) view.getTag();
			}

			TimetableRow row = rows.get(index);

			switch (row.type) {
				case 1:

					rowView.times.setVisibility(View.GONE);
					rowView.label.setVisibility(View.VISIBLE);
					// The top row shows an empty label.
					rowView.label.setText("");
					rowView.label.setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
					break;
				case 0:

					rowView.times.setVisibility(View.VISIBLE);
					rowView.label.setVisibility(View.GONE);
					// Departures of an hour are joined with two spaces; with none the empty
					// SpannedString stays.
					SpannedString departuresTemp = new SpannedString("");
					Iterator<Spannable> departuresI = row.departures.iterator();
					while (departuresI.hasNext()) {
						departuresTemp = (SpannedString) TextUtils.concat(departuresTemp, departuresI.next(), "  ");
					}

					// A recycled row may still be scrolled sideways from its earlier content, so
					// the scroll is reset before new text is set.
					rowView.scrollView.setScrollX(0);
					rowView.departures.setText(departuresTemp);


					// Rows above the current-hour row are greyed; with selectedIndex 0 no row is
					// greyed.
					rowView.departures.setTextColor(index < selectedIndex ? getResources().getColor(R.color.material_darek_glowny2_szary) : getResources().getColor(MainActivity.appInverted ? R.color.material_darek_glowny2_czarny : R.color.white));
					rowView.hour.setText(row.hourLabel);
					break;
				case 2: {
					rowView.times.setVisibility(View.GONE);
					rowView.label.setVisibility(View.VISIBLE);
					rowView.label.setText(R.string.label_next_day);
					rowView.label.setTextColor(getResources().getColor(R.color.material_darek_glowny2_szary));

				}
				break;
			}

			return view;
		}
	}


    /**
     * Builds hour rows from the DepartureEntry list that DepartureFilter returns for busLine,
     * adding a single next-day label before the first trip after midnight.
     */
    public class StopTimetableAdapter extends BaseAdapter {

        public List<TimetableRow> rows = null;
        public int count = 0;
        public int selectedIndex = 0;
        /**
         * Stays at Integer.MAX_VALUE when no trip reaches minute 1440.
         */
        public int nextDayRow = Integer.MAX_VALUE;
        /**
         * Snapshot of dayType when the adapter is built; later changes to dayType need a new
         * adapter.
         */
        public ConstJ.DNI dzienRozkladu;

        public StopTimetableAdapter(MainActivity mainActivity, int fromMinutes, LineFinder lineFinder) {

            super();
            List<DepartureEntry> trips = null;
            int firstValid = 0;
            boolean justStarted = false;
            DepartureEntry[] trips2 = null;
            this.dzienRozkladu = dayType;
            // Limited lines are filtered from fromMinutes onward; other lines get every departure
            // for the day and stop.
            if (busLine.isLimited()) {
                trips = DepartureFilter.getLimitedDepartures(busLine, dzienRozkladu, 0, fromMinutes, lineFinder);
            } else {
                trips = DepartureFilter.getDepartures(busLine, dzienRozkladu, 0, lineFinder);
            }

            // skip leading entries with negative times
            for (int i1 = 0; i1 < trips.size(); i1++) {
                if (!justStarted && trips.get(i1).getMinutes() >= 0) {
                    justStarted = true;
                    firstValid = i1;
                }
            }
            if (justStarted) {
                trips2 = new DepartureEntry[trips.size() - firstValid];
                System.arraycopy(trips.toArray(), firstValid, trips2, 0, trips.size() - firstValid);


            }

            int displayCount = trips2 == null ? 0 : trips2.length;

            boolean underscoreEnabled = mainActivity.isUnderscoreEnabled();

            this.rows = new ArrayList<>();
            TimetableRow tr = new TimetableRow();
            tr.type = 1;
            rows.add(tr);

            boolean nastepnyDzien = true; //nastepny dzien zaznaczony tylko raz
            boolean leadTime = true;
            for (int i = 0; i < displayCount; i++) {
                int lastDepIndex = Math.max(0, i - 1);
                // Inserted once, before the hour row of the first trip at 1440 or later. Trips
                // 1430 and 1445 give top row 0, hour 23 at 1, next-day label at 2 and hour "0" at
                // 3, with nextDayRow 2.
                if(nastepnyDzien&& trips2[i].getMinutes()>=24*60){
                    tr = new TimetableRow();
                    tr.type=2;
                    rows.add(tr);
                    this.nextDayRow = rows.size() - 1;
                    nastepnyDzien = false;
                }

                if (leadTime || (trips2[i].getMinutes()) / 60 != (trips2[lastDepIndex].getMinutes()) / 60) {
                    tr = new TimetableRow();

                    this.rows.add(tr);

                    //jesli tym juz byla nowa godzina to wypisz ja
                    if (leadTime || (trips2[i].getMinutes()) / 60 != (trips2[lastDepIndex].getMinutes()) / 60) {
                        // Unlike LineTimetableAdapter there is no "»" prefix; 1445 shows as "0"
                        // and the next-day label marks the change.
                        String hourTemp = String.valueOf((trips2[i].getMinutes()) / 60 % 24);

                        tr.hourLabel = Spannable.Factory.getInstance().newSpannable(hourTemp);

                        // As in LineTimetableAdapter, only times before minute 1440 can match the
                        // current hour.
                        if (trips2[i].getMinutes() < 1440 && (trips2[i].getMinutes()) / 60 % 24 == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                            this.selectedIndex = rows.size() - 1;
                        }
                    }
                    leadTime = false;
                }

                DepartureEntry de = trips2[i];

				boolean isPatternLine = false;
				// The entry carries the trip's label and text, with the orange colour passed to
				// buildEntry, and has no hour prefix.
				SpannableStringBuilder departure = DepartureBoard.buildEntry(underscoreEnabled, null, de.label, null, de.getText(), trips2[i].getMinutes(), "", isPatternLine, false, getResources().getColor(R.color.material_darek_orange));

                tr.departures.add(departure);

            }


            // Count includes the top row and any next-day label.
            this.count = rows.size();
        }

        @Override
        public int getCount() {
            return count ;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {

            TextView label;
            LinearLayout times;
            HorizontalScrollView scroll;

            TextView hour;
            TextView departures;

            TimetableRowView rowView;

            if (null == view) {
                view = getLayoutInflater().inflate(MainActivity.appInverted?R.layout.bus_stop_timetable_list_item:R.layout.bus_stop_timetable_list_item_dark, parent, false);
                label = (TextView) view.findViewById(R.id.bsttli_tv_label);
                times = (LinearLayout) view.findViewById(R.id.bsttli_ll);

                scroll = (HorizontalScrollView) view.findViewById(R.id.bsttli_hsv);
                hour = (TextView) view.findViewById(R.id.bsttli_tv_hour);
                departures = (TextView) view.findViewById(R.id.bsttli_tv_departure_times);
                rowView = new TimetableRowView(label, times, scroll, hour, departures);
                view.setTag(rowView);
            } else {
                // Recycled views bring their holder in the tag, so no lookup is repeated.
                rowView = (TimetableRowView) view.getTag();
            }

            TimetableRow row = rows.get(index);

            switch (row.type) {
                case 1:
                    // The top row shows an empty label.
                    rowView.times.setVisibility(View.GONE);
                    rowView.label.setVisibility(View.VISIBLE);
                    rowView.label.setText("");
                    rowView.label.setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
                    break;
                    case 2:
						// The next-day row shows a grey "next day" label instead of times.
						rowView.times.setVisibility(View.GONE);
						rowView.label.setVisibility(View.VISIBLE);
						rowView.label.setText(R.string.label_next_day);
						rowView.label.setTextColor(getResources().getColor(R.color.material_darek_glowny2_szary));
                        break;
                case 0:
                    rowView.times.setVisibility(View.VISIBLE);
                    rowView.label.setVisibility(View.GONE);
                    // Departures of an hour are joined with two spaces into one scrollable line.
                    SpannedString departuresTemp = new SpannedString("");
                    Iterator<Spannable> departuresI = row.departures.iterator();
                    while (departuresI.hasNext()) {
                        departuresTemp = (SpannedString) TextUtils.concat(departuresTemp, departuresI.next(), "  ");
                    }

                    // Resets sideways scroll left over from the row's earlier content.
                    rowView.scrollView.setScrollX(0);
                    rowView.departures.setText(departuresTemp);
                    // Rows above the current-hour row are grey; the others use black or white
                    // depending on the theme flag.
                    if(MainActivity.appInverted){
						rowView.departures.setTextColor(index < selectedIndex ? getResources().getColor(R.color.material_darek_glowny2_szary) : getResources().getColor(R.color.material_darek_glowny2_czarny));
					}else{
						rowView.departures.setTextColor(index < selectedIndex ? getResources().getColor(R.color.material_darek_glowny2_szary) : getResources().getColor(R.color.white));
					}

					// Hour rows up to and including the next-day row use the highlight colour,
					// later ones grey. With no next-day row every hour row is highlighted.
					boolean isFinishedHour = index <= nextDayRow;
					rowView.hour.setTextColor(isFinishedHour ? getResources().getColor(R.color.material_darek_glowny1_blekitny) : getResources().getColor(R.color.material_darek_glowny2_szary));
                    rowView.hour.setText(row.hourLabel);
                    break;
            }

            return view;
        }

    }
}
