/*
 * Runs a route-search panel with a start side and a finish side. Each side is an Endpoint that
 * records which kind of place was picked (stop, favourite stop, stop group, current position, map
 * point or address) and the matching value. A click on a side opens a chooser under request code
 * 106. handleActivityResult then either opens the picker that the chooser's result code names, or
 * takes a picker's result and stores it in from or to, saving stop and group choices to shared
 * preferences. loadLastState restores those saved choices, and updateLabels must run after each
 * change so the label, name and icon views match the endpoints. The search button turns both sides
 * into TrackEndpoint lists, checks them with validateSelection, hands them and the options to
 * JaltevikApp and opens the result activity.
 */
package com.jaltevik.tracks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltevik.DebugLog;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.R;
import com.jaltevik.Stop;
import com.jaltevik.StopGroup;
import com.jaltevik.TrackEndpoint;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.AdresyActivity;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.MyMapActivity2;
import com.jaltevik.activities.StopChooserActivity2;
import com.jaltevik.tr2.track.TrackFavEntry2;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;
import com.jaltevik.views.FloatingActionButton;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The only constructor takes an AttributeSet, so this view is built from a layout. All child views
 * are bound in initViews while it is being constructed.
 */
public class NewTrackList2 extends RelativeLayout {
    public Context context;
    /**
     * True searches by departure time and false by arrival time. It picks the start-at or
     * finish-at label and is sent to both the options activity and the result activity.
     */
    public boolean forward = true;
    /**
     * Replaced in initViews by the ordinal stored under tr2maxprzes. Its value decides the options
     * label and the two change flags sent with a search.
     */
    public PrzesiadkiEnum przesiadki = PrzesiadkiEnum.PRZESIADKI2;
    /**
     * Taken from the model in initViews, and taken again before a search or the options screen
     * whenever dayCurrent is true.
     */
    public ConstJ.DNI dayType;
    /**
     * While true, the search and the options screen use the model's current minute and day instead
     * of the values kept here.
     */
    public boolean dayCurrent = true;
    /**
     * Kept as the model gives it; it travels unchanged into the track_options_minute extras.
     */
    public int minute;
    
    public TextView tvSearch;
    public TextView tvOptions;
    public TextView fromLabel;
    public TextView fromValue;
    public TextView toLabel;
    public TextView toValue;
    public TextView optionsValue;
    public LinearLayout rlOptions;
    public ImageView ivFrom;
    public ImageView ivTo;
    public FloatingActionButton ivSwap;

    /**
     * The keys skad and dokad are appended to the preference names, so each side saves and loads
     * its own choice.
     */
    public NewTrackList2.Endpoint from = new NewTrackList2.Endpoint("skad");
    public NewTrackList2.Endpoint to = new NewTrackList2.Endpoint("dokad");
    public RelativeLayout rlFrom;
    public RelativeLayout rlTo;

    /**
     * initViews reads MainActivity.getInstance().prefs, so the main activity instance must exist
     * before this view is built.
     */
    public NewTrackList2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
        this.initViews();
    }


    /**
     * Receives results passed on by the main activity. Request 106 is the start/finish chooser,
     * and its result code names the next picker to open, each under its own request code. Any
     * other request is a picker coming back, and its data is written into from or to. The labels
     * are refreshed at the end in every case.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("NewTrackList2->", "handleActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // The main activity starts every follow-up picker, so their results come back through it
        // and then to this method.
        MainActivity act = MainActivity.getInstance();
        // Result to request pairs: 4 and 5 open the group chooser under 4 and 5; 7 and 8 open the
        // map; 9 and 10 open the address list under 12 and 13; 14 and 15 open the current position
        // screen; 16 and 17 open the stop chooser under 0 and 1; 18 and 19 open the favourite stop
        // chooser under 18 and 19.
        if (requestCode == 106) {
            switch (resultCode) {
                case 4:
                    // pick_start and the title tell the group chooser which side it fills. Its OK
                    // result is handled under request 4 further down.
                    Intent wyb4 = new Intent(this.context, ChooseGroupActivity.class);
                    wyb4.putExtra("pick_start", true);
                    wyb4.putExtra("title", act.getString(R.string.label_track_start));
                    act.startActivityForResult(wyb4, 4);
                    break;
                case 5:
                    Intent wyb5 = new Intent(this.context, ChooseGroupActivity.class);
                    wyb5.putExtra("pick_start", false);
                    wyb5.putExtra("title", act.getString(R.string.label_track_finish));
                    act.startActivityForResult(wyb5, 5);
                    break;
                case 7:
                    Intent intentno2 = new Intent(act, MyMapActivity2.class);
                    intentno2.putExtra("mapmode", 4);
                    // The map is centred on the start side's stored point when there is one.
                    // Integer.MIN_VALUE in both x and y marks that no point is known.
                    if (NewTrackList2.Endpoint.placeOf(from) != null) {
                        intentno2.putExtra("x", NewTrackList2.Endpoint.placeOf(from).lonE6);
                        intentno2.putExtra("y", NewTrackList2.Endpoint.placeOf(from).latE6);
                    } else {
                        intentno2.putExtra("x", Integer.MIN_VALUE);
                        intentno2.putExtra("y", Integer.MIN_VALUE);
                    }

                    // The map opens only if checkGpsStops(true) passes. During startup, with any
                    // coverage other than WSP_3MORE85, the intent goes through the coverage
                    // warning dialog with the same request code; otherwise the map starts at once.
                    if (act.checkGpsStops(true)) {
                        if (act.startupFlag && act.coverage != UtilsCommon.WSP_COVERAGE.WSP_3MORE85) {
                            JaltevikApp.logMessage("startActivityForResult warn INTENTNO_MIEJSCENAMAPIESKAD");
                            MyMapActivity2.showCoverageWarningDialog(act, intentno2, 7);
                        } else {
                            JaltevikApp.logMessage("startActivityForResult INTENTNO_MIEJSCENAMAPIESKAD");
                            act.startActivityForResult(intentno2, 7);
                        }
                    }
                    break;
                case 8:
                    Intent intentno3 = new Intent(act, MyMapActivity2.class);
                    intentno3.putExtra("mapmode", 4);
                    // Same as the start branch, but using the finish side's point and request code
                    // 8.
                    if (NewTrackList2.Endpoint.placeOf(to) != null) {
                        intentno3.putExtra("x", NewTrackList2.Endpoint.placeOf(to).lonE6);
                        intentno3.putExtra("y", NewTrackList2.Endpoint.placeOf(to).latE6);
                    } else {
                        intentno3.putExtra("x", Integer.MIN_VALUE);
                        intentno3.putExtra("y", Integer.MIN_VALUE);
                    }

                    if (act.checkGpsStops(true)) {
                        if (act.startupFlag && act.coverage != UtilsCommon.WSP_COVERAGE.WSP_3MORE85) {
                            JaltevikApp.logMessage("startActivityForResult warn INTENTNO_MIEJSCENAMAPIEDOKAD");
                            MyMapActivity2.showCoverageWarningDialog(act, intentno3, 8);
                        } else {
                            JaltevikApp.logMessage("startActivityForResult INTENTNO_MIEJSCENAMAPIEDOKAD");
                            act.startActivityForResult(intentno3, 8);
                        }
                    }
                    break;
                case 9:
                    JaltevikApp.logMessage("startActivityForResult INTENTNO_ADRES_SKAD");
                    // The address list gets mapmode 12 or 13 and the matching request code. Its
                    // result code 12 or 13 can then forward to the map, as handled below.
                    Intent naddrskad = new Intent(this.context, AdresyActivity.class);
                    naddrskad.putExtra("mapmode", 12);
                    act.startActivityForResult(naddrskad, 12);
                    break;
                case 10:
                    JaltevikApp.logMessage("startActivityForResult INTENTNO_ADRES_DOKAD");
                    Intent naddrdokad = new Intent(this.context, AdresyActivity.class);
                    naddrdokad.putExtra("mapmode", 13);
                    act.startActivityForResult(naddrdokad, 13);
                    break;
                case 14:
                    // The position screen's OK result under 14 or 15 carries x, y and stop extras
                    // and becomes a current-position endpoint.
                    Intent inthere1 = new Intent(act, NewCurrentPositionActivity.class);
                    act.startActivityForResult(inthere1, 14);
                    break;
                case 15:
                    Intent inthere2 = new Intent(act, NewCurrentPositionActivity.class);
                    act.startActivityForResult(inthere2, 15);
                    break;
                case 16:
                    // Resetting the preselected row to 0 makes the plain stop chooser open at its
                    // first entry. The favourite variants below preselect the side's current stop
                    // instead.
                    StopChooserActivity2.preselectedPosition = 0;
                    JaltevikApp.logMessage("startActivityForResult Skad " + StopChooserActivity2.preselectedPosition);
                    Intent wyb0 = new Intent(act, StopChooserActivity2.class);
                    wyb0.putExtra("title", act.getString(R.string.label_track_start));
                    act.startActivityForResult(wyb0, 0);
                    break;
                case 17:
                    StopChooserActivity2.preselectedPosition = 0;
                    JaltevikApp.logMessage("startActivityForResult Dokad " + StopChooserActivity2.preselectedPosition);
                    Intent wyb1 = new Intent(act, StopChooserActivity2.class);
                    wyb1.putExtra("title", act.getString(R.string.label_track_finish));
                    act.startActivityForResult(wyb1, 1);
                    break;
                case 18:
                    // With no stop on the side yet, row 0 is preselected; otherwise the row is the
                    // stop's stopIndex.
                    if (NewTrackList2.Endpoint.stopOf(from) == null) {
                        StopChooserActivity2.preselectedPosition = 0;
                    } else {
                        StopChooserActivity2.preselectedPosition = NewTrackList2.Endpoint.stopOf(from).stopIndex;
                    }

                    JaltevikApp.logMessage("startActivityForResult fav Skad " + StopChooserActivity2.preselectedPosition);
                    Intent wyb18 = new Intent(act, StopChooserActivity2.class);
                    // The favourite flag and request 18 make the chosen stop come back as a
                    // favourite-stop endpoint, not a plain stop.
                    wyb18.putExtra("favorite", true);
                    wyb18.putExtra("title", act.getString(R.string.label_track_start));
                    act.startActivityForResult(wyb18, 18);
                    break;
                case 19:
                    if (NewTrackList2.Endpoint.stopOf(to) == null) {
                        StopChooserActivity2.preselectedPosition = 0;
                    } else {
                        StopChooserActivity2.preselectedPosition = NewTrackList2.Endpoint.stopOf(to).stopIndex;
                    }

                    JaltevikApp.logMessage("startActivityForResult fav dokad " + StopChooserActivity2.preselectedPosition);
                    Intent wyb19 = new Intent(act, StopChooserActivity2.class);
                    wyb19.putExtra("favorite", true);
                    wyb19.putExtra("title", act.getString(R.string.label_track_finish));
                    act.startActivityForResult(wyb19, 19);
            }
        } else {
            // Map and current-position pickers return x and y in degrees. They are multiplied by a
            // million and truncated to int, so x 19.4567891 becomes lonE6 19456789.
            if (requestCode == 7 || requestCode == 8 || requestCode == 14 || requestCode == 15) {
                if (resultCode == Activity.RESULT_OK) {
                    NewTrackList2.GeoPoint geo = new NewTrackList2.GeoPoint();
                    geo.lonE6 = (int) (data.getExtras().getDouble("x") * 1000000.0D);
                    geo.latE6 = (int) (data.getExtras().getDouble("y") * 1000000.0D);
                    geo.stops = new ArrayList<Stop>();
                    int i = 0;

                    // Stop ids arrive as consecutive extras p0, p1 and so on, and the loop stops
                    // at the first missing index. Ids the model cannot find are skipped, so
                    // geo.stops may hold fewer stops than there were ids, or none.
                    while (data.getExtras().containsKey("p" + i)) {
                        int w = data.getExtras().getInt("p" + i);
                        Stop st = JaltevikApp.getTr2Model().findFavoriteStopById(w);
                        if (st != null) {
                            geo.stops.add(st);
                        }

                        ++i;
                    }

                    String addr = data.getExtras().getString("address");
                    // Requests 7 and 8 set a map point, and 14 and 15 set the current position, on
                    // the start and finish side respectively. None of these choices is saved to
                    // preferences.
                    if (requestCode == 7) {
                        from.setPlace(geo);
                    } else if (requestCode == 8) {
                        to.setPlace(geo);
                    } else if (requestCode == 14) {
                        from.setHere(geo);
                    } else if (requestCode == 15) {
                        to.setHere(geo);
                    } else if (requestCode == 12) {
                        from.setAddress(addr, geo);
                    } else if (requestCode == 13) {
                        to.setAddress(addr, geo);
                    }
                }
            }

            // A result code of 12 or 13 from the address list forwards its extras to the map
            // activity, with the result code reused as the new request code. The same GPS and
            // coverage checks as the map cases above apply.
            if (resultCode == 12 || resultCode == 13) {
                Intent intentnO = new Intent(act, MyMapActivity2.class);
                intentnO.putExtras(data);
                if (act.checkGpsStops(true)) {
                    if (act.startupFlag && act.coverage != UtilsCommon.WSP_COVERAGE.WSP_3MORE85) {
                        JaltevikApp.logMessage("startActivityForResult warn INTENTNO_MIEJSCENAMAPIEDOKAD lub skad");
                        MyMapActivity2.showCoverageWarningDialog(act, intentnO, resultCode);
                    } else {
                        JaltevikApp.logMessage("startActivityForResult INTENTNO_MIEJSCENAMAPIEDOKAD lub skad");
                        act.startActivityForResult(intentnO, resultCode);
                    }
                }
            }

            // An OK result from the address list under request 12 or 13 carries the same x, y and
            // p0, p1 extras plus the address text. Only those two requests are stored here.
            if (resultCode == Activity.RESULT_OK) {
                NewTrackList2.GeoPoint geo = new NewTrackList2.GeoPoint();
                geo.lonE6 = (int) (data.getExtras().getDouble("x") * 1000000.0D);
                geo.latE6 = (int) (data.getExtras().getDouble("y") * 1000000.0D);
                geo.stops = new ArrayList<Stop>();
                int i = 0;

                while (data.getExtras().containsKey("p" + i)) {
                    int w = data.getExtras().getInt("p" + i);
                    Stop st = JaltevikApp.getTr2Model().findFavoriteStopById(w);
                    if (st != null) {
                        geo.stops.add(st);
                    }

                    ++i;
                }

                String addr = data.getExtras().getString("address");
                if (requestCode == 12) {
                    from.setAddress(addr, geo);
                } else if (requestCode == 13) {
                    to.setAddress(addr, geo);
                }
            }

            // The group index falls back to 0 when the extra is missing. Saving right away lets
            // loadLastState restore the group on the next start.
            if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
                // The group chooser answers OK with the index into groups.
                from.setGroup(JaltevikApp.getTr2Model().groups.get(data.getIntExtra("group", 0)));
                from.saveTo(this.context);
                DebugLog.log("NewTrackList2->", "handleActivityResult grupa skad id=" + resultCode);
            }

            // Same as the start side, for the finish side.
            if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
                to.setGroup(JaltevikApp.getTr2Model().groups.get(data.getIntExtra("group", 0)));
                to.saveTo(this.context);
            }

            // result codes from 1000000 up carry the id of the chosen stop
            if (resultCode >= 1000000) {
                // For example, result code 1000042 gives stop id 42. The request code then tells
                // which side it belongs to and whether it is a plain stop or a favourite stop.
                int wid = resultCode - 1000000;
                DebugLog.log("NewTrackList2->", "handleActivityResult wid=" + wid + " requestCode = " + requestCode);
                if (requestCode == 0) {
                    DebugLog.log("NewTrackList2->", "handleActivityResult skad");
                    // An id the model cannot resolve stores a null stop with the plain stop kind,
                    // which displayText shows as an empty name.
                    from.setStop(JaltevikApp.getTr2Model().findFavoriteStopById(wid));
                    from.saveTo(this.context);
                }

                if (requestCode == 1) {
                    DebugLog.log("NewTrackList2->", "handleActivityResult dokad");
                    to.setStop(JaltevikApp.getTr2Model().findFavoriteStopById(wid));
                    to.saveTo(this.context);
                }

                if (requestCode == 18) {
                    DebugLog.log("NewTrackList2->", "handleActivityResult fav skad");
                    from.setFavStop(JaltevikApp.getTr2Model().findFavoriteStopById(wid));
                    from.saveTo(this.context);
                }

                if (requestCode == 19) {
                    DebugLog.log("NewTrackList2->", "handleActivityResult fav dokad");
                    to.setFavStop(JaltevikApp.getTr2Model().findFavoriteStopById(wid));
                    to.saveTo(this.context);
                }
            }

        }
        // Runs for every request, including ones that changed nothing.
        this.updateLabels();
    }

    /**
     * Restores the change limit, inflates the light or dark layout into this view, binds the child
     * views, takes the day and minute from the model, and builds the first options summary before
     * attaching the click handlers.
     */
    public final void initViews() {
        // The stored value is a PrzesiadkiEnum ordinal, defaulting to PRZESIADKI2. A stored value
        // outside 0 to 2 would throw.
        this.przesiadki = PrzesiadkiEnum.values()[MainActivity.getInstance().prefs.getInt("tr2maxprzes", NewTrackList2.PrzesiadkiEnum.PRZESIADKI2.ordinal())];
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // appInverted selects tracklist, otherwise tracklist_dark. Both layouts must contain every
        // id looked up below.
        inflater.inflate(MainActivity.appInverted ? R.layout.tracklist : R.layout.tracklist_dark, this);

        this.tvSearch = (TextView) this.findViewById(R.id.tl_tv_search);
        this.tvOptions = (TextView) this.findViewById(R.id.tl_tv_options);
        this.fromLabel = (TextView) this.findViewById(R.id.tl_tv_from_label);
        this.fromValue = (TextView) this.findViewById(R.id.tl_tv_from_name);
        this.toLabel = (TextView) this.findViewById(R.id.tl_tv_to_label);
        this.toValue = (TextView) this.findViewById(R.id.tl_tv_to_name);
        this.optionsValue = (TextView) this.findViewById(R.id.tl_tv_options_values);
        this.rlOptions = (LinearLayout) this.findViewById(R.id.tl_ll_options);
        this.ivFrom = (ImageView) this.findViewById(R.id.tl_iv_icon_from);
        this.ivTo = (ImageView) this.findViewById(R.id.tl_iv_icon_to);
        this.ivSwap = (FloatingActionButton) this.findViewById(R.id.tl_iv_swap);
        this.rlFrom = (RelativeLayout) this.findViewById(R.id.tl_rl_from);
        this.rlTo = (RelativeLayout) this.findViewById(R.id.tl_rl_to);

        this.dayType = JaltevikApp.getTr2Model().getDayType();
        this.dayCurrent = true;
        this.minute = JaltevikApp.getTr2Model().getMinute();
        StringBuilder sb = new StringBuilder();
        // The summary has three parts joined by "; ": the change limit, start-at or finish-at, and
        // the now-departures text. For example, PRZESIADKI2 with forward true reads up to 2
        // changes, then start at, then now.
        switch (this.przesiadki.ordinal()) {
            case 0:
                sb.append(this.context.getString(R.string.label_track_direct));
                break;
            case 1:
                sb.append(this.context.getString(R.string.label_track_allow_change));
                break;
            case 2:
                sb.append(this.context.getString(R.string.label_track_to_2_changes));
                break;
            default:
                break;
        }
        sb.append("; ");
        if (this.forward) {
            sb.append(this.context.getString(R.string.label_track_start_at));
        } else {
            sb.append(this.context.getString(R.string.label_track_finish_at));
        }
        sb.append("; ").append(this.context.getString(R.string.track_options_now_departures));
        this.optionsValue.setText(sb.toString());


        // The swap builds new Endpoint copies that exchange kind and values but keep each side's
        // own key, so the start side still saves under skad. The swap is not written to
        // preferences, and the copies' fallback flag is false.
        this.ivSwap.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                NewTrackList2.Endpoint tempFrom = NewTrackList2.this.new Endpoint(from, from.key());
                from = NewTrackList2.this.new Endpoint(to, from.key());
                to = NewTrackList2.this.new Endpoint(tempFrom, to.key());
                NewTrackList2.refreshLabels(NewTrackList2.this);
            }
        });


        // Both sides open the same chooser under request 106. pick_start tells the chooser which
        // side it serves, and its result code is handled in handleActivityResult.
        this.rlFrom.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NewTrackList2.contextOf(NewTrackList2.this), ChooseTrackStartStopActivity.class);
                intent.putExtra("pick_start", true);
                intent.putExtra("pick_type_index", 0);
                // An exception from starting the chooser is caught and ignored here; the finish
                // side's handler has no such catch.
                try {
                    MainActivity.getInstance().startActivityForResult(intent, 106);
                } catch (Exception exception) {
                }
            }
        });
        this.rlTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewTrackList2.contextOf(NewTrackList2.this), ChooseTrackStartStopActivity.class);
                intent.putExtra("pick_start", false);
                intent.putExtra("pick_type_index", 0);
                MainActivity.getInstance().startActivityForResult(intent, 106);
            }
        });
        // The options row and the options text both open the same options screen.
        rlOptions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NewTrackList2.openOptionsOf(NewTrackList2.this);
            }
        });
        tvOptions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NewTrackList2.openOptionsOf(NewTrackList2.this);
            }
        });
        // Turns each side into TrackEndpoint items. A stop or favourite stop gives one item; a
        // group gives one per group stop found in the model; a map point, address or current
        // position gives the stops it carries.
        tvSearch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Context act = MainActivity.getInstance();
                ArrayList<TrackEndpoint> trackItemsFrom = new ArrayList<TrackEndpoint>();
                if (from.kind() == TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK
                        || from.kind() == TrackFavEntry2.Rodzaje.RODZAJFAVPRZYSTANEK)
                    trackItemsFrom.add(new TrackEndpoint(NewTrackList2.Endpoint.stopOf(from)));
                // stopIds and stopMinutes are read at the same index, so stopMinutes needs an
                // entry for each index of stopIds. Ids missing from the model are skipped.
                if (from.kind() == TrackFavEntry2.Rodzaje.RODZAJGRUPA)
                    for (int i = 0; i < NewTrackList2.Endpoint.groupOf(from).stopIds.size(); i++) {
                        int id = NewTrackList2.Endpoint.groupOf(from).stopIds.get(i);
                        Stop p = JaltevikApp.getTr2Model().findFavoriteStopById(id);
                        if (p != null)
                            trackItemsFrom.add(new TrackEndpoint(p, NewTrackList2.Endpoint.groupOf(from).stopMinutes.get(i)));
                    }
                // A place-kind side with no stops adds nothing, and validation then rejects the
                // empty list.
                if (from.kind() == TrackFavEntry2.Rodzaje.RODZAJMIEJSCE || from.kind() == TrackFavEntry2.Rodzaje.RODZAJADRES || from.kind() == TrackFavEntry2.Rodzaje.RODZAJTUTAJ) {
                    for (Stop st : NewTrackList2.Endpoint.placeOf(from).stops)
                        trackItemsFrom.add(new TrackEndpoint(st));
                }

                // The finish list is built by the same rules as the start list.
                ArrayList<TrackEndpoint> trackItemsTo = new ArrayList<TrackEndpoint>();
                if (to.kind() == TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK
                        || to.kind() == TrackFavEntry2.Rodzaje.RODZAJFAVPRZYSTANEK)
                    trackItemsTo.add(new TrackEndpoint(NewTrackList2.Endpoint.stopOf(to)));
                if (to.kind() == TrackFavEntry2.Rodzaje.RODZAJGRUPA)
                    for (int i = 0; i < NewTrackList2.Endpoint.groupOf(to).stopIds.size(); i++) {
                        int id = NewTrackList2.Endpoint.groupOf(to).stopIds.get(i);
                        Stop p = JaltevikApp.getTr2Model().findFavoriteStopById(id);
                        if (p != null)
                            trackItemsTo.add(new TrackEndpoint(p, NewTrackList2.Endpoint.groupOf(to).stopMinutes.get(i)));
                    }
                if (to.kind() == TrackFavEntry2.Rodzaje.RODZAJMIEJSCE || to.kind() == TrackFavEntry2.Rodzaje.RODZAJADRES || to.kind() == TrackFavEntry2.Rodzaje.RODZAJTUTAJ) {
                    for (Stop st : NewTrackList2.Endpoint.placeOf(to).stops)
                        trackItemsTo.add(new TrackEndpoint(st));
                }

                // On failure a toast has already been shown, and nothing is stored or started.
                if (!validateOf(NewTrackList2.this, trackItemsFrom, trackItemsTo)) {
                    return;
                }
                // The start and finish items, both kind ordinals and the favourite arguments are
                // stored in JaltevikApp before the result activity starts, so they must be set
                // first.
                JaltevikApp.setTrackStart(trackItemsFrom);
                JaltevikApp.setTrackEnd(trackItemsTo);
                JaltevikApp.setTrackStartKind(from.kindOrdinal());
                JaltevikApp.setTrackEndKind(to.kindOrdinal());
                JaltevikApp.setTrackFavoriteArgs(NewTrackList2.favArgsOf(NewTrackList2.this));
                DebugLog.log("NewTrackList2->", "tvSearch.onClick getMinute: " + JaltevikApp.getTr2Model().getMinute() + " minute: " + NewTrackList2.minuteOf(NewTrackList2.this));
                // PRZESIADKI0 sends both flags false, PRZESIADKI1 allows one change only, and
                // PRZESIADKI2 sets both flags true.
                boolean allowPrzesiadki1 = false;
                if (NewTrackList2.this.przesiadki.equals(PrzesiadkiEnum.PRZESIADKI1)
                        || NewTrackList2.this.przesiadki.equals(PrzesiadkiEnum.PRZESIADKI2)) {
                    allowPrzesiadki1 = true;
                }
                boolean allowPrzesiadki2 = NewTrackList2.this.przesiadki.equals(PrzesiadkiEnum.PRZESIADKI2);
                DebugLog.log("NewTrackList2->", "tvSearch.onClick allowPrzesiadki1: " + allowPrzesiadki1);
                DebugLog.log("NewTrackList2->", "tvSearch.onClick allowPrzesiadki2: " + allowPrzesiadki2);
                JaltevikApp.getCityModel().clearHistory();
                // "Now" searches from the model's current minute and day.
                if (NewTrackList2.this.dayCurrent) {
                    NewTrackList2.this.minute = JaltevikApp.getTr2Model().getMinute();
                    NewTrackList2.this.dayType = JaltevikApp.getTr2Model().getDayType();
                }
                // The route data travels through JaltevikApp, set above. The intent carries only
                // the change flags, the direction, the minute and the day ordinal.
                Intent tracksResult = new Intent(NewTrackList2.contextOf(NewTrackList2.this), TrackResultTR2Activity.class);
                tracksResult.putExtra("track2_change_1_allow", allowPrzesiadki1);
                tracksResult.putExtra("track2_changes_2_allow", allowPrzesiadki2);
                tracksResult.putExtra("track2_direction_forward", NewTrackList2.this.forward);
                // Read through the static accessors, so they carry the values just refreshed when
                // dayCurrent is set.
                tracksResult.putExtra("track_options_minute", minuteOf(NewTrackList2.this));
                tracksResult.putExtra("track_options_day", dayOf(NewTrackList2.this).ordinal());
                act.startActivity(tracksResult);
                return;
            }
        });
    }

    /**
     * Builds the five strings stored with a favourite route: city id, start kind ordinal, start
     * id, finish kind ordinal and finish id. Only a plain stop (its permanent id) or a group (its
     * id) gives an id; every other kind, including a favourite stop, leaves 0. For example, stop
     * 42 to group 7 gives city, stop ordinal, "42", group ordinal, "7".
     */
    private String[] getFavArgs() {
        int fromId = 0;
        if (TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK == this.from.kind()
                && NewTrackList2.Endpoint.stopOf(this.from) != null) {
            fromId = NewTrackList2.Endpoint.stopOf(this.from).getPermanentId();
        }

        int toId = 0;
        if (TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK == this.to.kind()
                && NewTrackList2.Endpoint.stopOf(this.to) != null) {
            toId = NewTrackList2.Endpoint.stopOf(this.to).getPermanentId();
        }

        if (TrackFavEntry2.Rodzaje.RODZAJGRUPA == this.from.kind()
                && NewTrackList2.Endpoint.groupOf(this.from) != null) {
            fromId = NewTrackList2.Endpoint.groupOf(this.from).getId();
        }

        if (TrackFavEntry2.Rodzaje.RODZAJGRUPA == this.to.kind()
                && NewTrackList2.Endpoint.groupOf(this.to) != null) {
            toId = NewTrackList2.Endpoint.groupOf(this.to).getId();
        }

        // Calls kind() on both sides, so each side needs a kind set before a search.
        return new String[]{String.valueOf(MainActivity.getCityId()),
                String.valueOf(this.from.kind().ordinal()), String.valueOf(fromId),
                String.valueOf(this.to.kind().ordinal()), String.valueOf(toId)};
    }

    /**
     * Returns true when both lists are non-empty, the first start item has a stop, and no stop
     * appears on both sides.
     */
    public final boolean validateSelection(ArrayList<TrackEndpoint> fromItems,
                                           ArrayList<TrackEndpoint> toItems) {
        // The checks run in this order, and the first failure shows its toast and stops the
        // search. Only the first start item is checked for a null stop.
        if (fromItems.size() == 0) {
            Toast.makeText(this.context, this.context.getString(R.string.toast_start_group_empty), Toast.LENGTH_SHORT).show();
            return false;
        } else if (toItems.size() == 0) {
            Toast.makeText(this.context, this.context.getString(R.string.toast_finish_group_empty), Toast.LENGTH_SHORT).show();
            return false;
        } else if (fromItems.get(0).stop == null) {
            Toast.makeText(this.context, this.context.getString(R.string.toast_tracks_data_not_loaded), Toast.LENGTH_SHORT).show();
            return false;
        } else if (this.anyOverlap(fromItems, toItems)) {
            Toast.makeText(this.context, this.context.getString(R.string.toast_start_finish_the_same), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    /**
     * Nothing is restored while stops is null. A side with no stored choice gets the first
     * stop of the table for the start and the second for the finish. With only one stop in the
     * table, the finish side is left as it was.
     */
    public final void loadLastState() {
        if (JaltevikApp.getTr2Model().stops != null) {
            JaltevikApp.logMessage("loadLastState");
            DebugLog.log("NewTrackList2->", "loadLastState");
            // loadFrom succeeds only when a saved stop or group id still resolves in the model, so
            // a stale id falls through to the default stop.
            if (!this.from.loadFrom(this.context, JaltevikApp.getTr2Model())
                    && JaltevikApp.getTr2Model().stops.length > 0) {
                this.from.setStop((Stop) JaltevikApp.getTr2Model().stops[0]);
            }

            if (!this.to.loadFrom(this.context, JaltevikApp.getTr2Model())
                    && JaltevikApp.getTr2Model().stops.length > 1) {
                this.to.setStop((Stop) JaltevikApp.getTr2Model().stops[1]);
            }

            this.updateLabels();
            JaltevikApp.logMessage("loadLastState end");
            DebugLog.log("NewTrackList2->", "loadLastState end");
        } else {
            JaltevikApp.logMessage("loadLastState NULL tblSlupki!!!");
            DebugLog.log("NewTrackList2->", "loadLastState NULL tblSlupki!!!");
        }
    }

    /**
     * When stops is null, only the labels are refreshed, from whatever the endpoints already hold.
     */
    public void refresh() {
        this.loadLastState();
        this.updateLabels();
    }

    /**
     * Compares every start stop with every finish stop using equals and returns at the first
     * match. For example, start A, B and finish C, B gives true at the pair B, B. equals is called
     * on each start item's stop, so that stop must be non-null.
     */
    public final boolean anyOverlap(ArrayList<TrackEndpoint> fromItems,
                                    ArrayList<TrackEndpoint> toItems) {
        Iterator<TrackEndpoint> fromIt = fromItems.iterator();

        while (fromIt.hasNext()) {
            TrackEndpoint from = fromIt.next();
            Iterator<TrackEndpoint> toIt = toItems.iterator();

            while (toIt.hasNext()) {
                TrackEndpoint to = toIt.next();
                if (from.stop.equals(to.stop)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Skips while the value views are not bound. Otherwise it writes each side's kind label,
     * formatted display text and kind icon.
     */
    public final void updateLabels() {
        if (this.fromValue != null && this.toValue != null) {
            this.fromLabel.setText(this.from.label());
            this.fromValue.setText(UtilsCommon.formatName(this.from.displayText()));
            this.ivFrom.setImageResource(this.from.iconRes());
            this.toLabel.setText(this.to.label());
            this.toValue.setText(UtilsCommon.formatName(this.to.displayText()));
            this.ivTo.setImageResource(this.to.iconRes());
        }
    }

    /**
     * Passes the current options to TrackOptionsActivity as extras. setOptionsValues takes the
     * same set of values back into this view.
     */
    public final void openOptions() {
        // "Now" shows the model's current day, as the search takes it.
        if (this.dayCurrent) {
            // Keeps the stored day as it is when a fixed day was chosen.
            this.dayType = JaltevikApp.getTr2Model().getDayType();
        }
        Intent intent = new Intent(this.context, TrackOptionsActivity.class);
        intent.putExtra("track_options_model_tr2", true);
        intent.putExtra("track_options_changes", this.przesiadki.ordinal());
        intent.putExtra("track_options_when", this.forward);
        intent.putExtra("track_options_day", this.dayType.ordinal());
        intent.putExtra("track_options_minute", this.minute);
        intent.putExtra("track_options_day_current", this.dayCurrent);
        this.context.startActivity(intent);
    }


    /**
     * Static accessors used by the anonymous listeners; each one just passes through to the
     * instance field or method.
     */
    public static Context contextOf(NewTrackList2 t2) {
        return t2.context;
    }

    public static void openOptionsOf(NewTrackList2 t2) {
        t2.openOptions();
    }

    public static boolean validateOf(NewTrackList2 t2, ArrayList<TrackEndpoint> fromItems, ArrayList<TrackEndpoint> toItems) {
        return t2.validateSelection(fromItems, toItems);
    }

    public static String[] favArgsOf(NewTrackList2 t2) {
        return t2.getFavArgs();
    }

    public static int minuteOf(NewTrackList2 t2) {
        return t2.minute;
    }

    public static ConstJ.DNI dayOf(NewTrackList2 t2) {
        return t2.dayType;
    }

    public static void refreshLabels(NewTrackList2 t2) {
        t2.updateLabels();
    }

    /**
     * Applies a saved favourite route. Stop and group kinds are set directly and tab 3 is
     * selected. A current-position side instead opens the position screen under request 14 or 15,
     * and handleActivityResult stores the result. Any other kind leaves that side as it was.
     */
    public void loadFavorite(int favId) {
        TrackFavEntry2 entry = JaltevikApp.getTr2Model().getFavoriteTrack(favId);

        // entry.fromKind is an int ordinal, so it is compared with the enum's ordinal rather than
        // the enum itself.
        if (entry.fromKind == TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK.ordinal()) {
            this.from.setStop(entry.fromStop);
        }

        if (entry.fromKind == TrackFavEntry2.Rodzaje.RODZAJGRUPA.ordinal()) {
            this.from.setGroup(entry.fromGroup);
        }

        if (entry.toKind == TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK.ordinal()) {
            this.to.setStop(entry.toStop);
        }

        if (entry.toKind == TrackFavEntry2.Rodzaje.RODZAJGRUPA.ordinal()) {
            this.to.setGroup(entry.toGroup);
        }

        this.updateLabels();
        MainActivity.getInstance().switchToTab(3);
        if (entry.fromKind == TrackFavEntry2.Rodzaje.RODZAJTUTAJ.ordinal()) {
            Intent inthere1 = new Intent(MainActivity.getInstance(), NewCurrentPositionActivity.class);
            MainActivity.getInstance().startActivityForResult(inthere1, 14);
        }

        if (entry.toKind == TrackFavEntry2.Rodzaje.RODZAJTUTAJ.ordinal()) {
            Intent inthere2 = new Intent(MainActivity.getInstance(), NewCurrentPositionActivity.class);
            MainActivity.getInstance().startActivityForResult(inthere2, 15);
        }

    }

    /**
     * Sets the finish to a plain stop and refreshes the labels without saving to preferences.
     */
    public void setDokad(Stop stop) {
        this.to.setStop(stop);
        this.updateLabels();
    }

    /**
     * index is a PrzesiadkiEnum ordinal and must be 0, 1 or 2. The summary text replaces the one
     * built in initViews.
     */
    public void setOptionsValues(String summary, int index, boolean when, ConstJ.DNI day, int minute, boolean currentMode) {
        this.optionsValue.setText(summary);
        this.przesiadki = PrzesiadkiEnum.values()[index];
        this.forward = when;
        this.dayType = day;
        this.minute = minute;
        this.dayCurrent = currentMode;
    }

    /**
     * Sets the start to a plain stop and refreshes the labels without saving to preferences.
     */
    public void setSkad(Stop stop) {
        this.from.setStop(stop);
        this.updateLabels();
    }


    /**
     * Ordinals 0, 1 and 2 select the direct, allow-change and up-to-two-changes labels in
     * initViews, and are the values read from tr2maxprzes.
     */
    public enum PrzesiadkiEnum {
        PRZESIADKI0,
        PRZESIADKI1,
        PRZESIADKI2;


    }

    /**
     * One side of the route. kind decides which of stop, group, place and address counts. The
     * setters set their own field and the kind without clearing the others, so older values can
     * remain, but displayText, saveTo and the search read only the field that matches kind.
     */
    public class Endpoint {
        public String key;
        public TrackFavEntry2.Rodzaje kind;
        public String address;
        public Stop stop;
        public StopGroup group;
        public GeoPoint place;
        /**
         * Returned by loadFrom when nothing saved resolves. It starts false, and the copy
         * constructor does not copy it.
         */
        public boolean fallback = false;


        public Endpoint(String key) {
            this.key = key;
        }


        public TrackFavEntry2.Rodzaje kind() {
            return this.kind;
        }

        /**
         * Throws if no kind has been set yet.
         */
        public int kindOrdinal() {
            return this.kind.ordinal();
        }

        /**
         * A null kind and a plain stop both show the stop icon.
         */
        public int iconRes() {
            if (this.kind == null)
                return R.drawable.ic_trasa_01_przystanek;
            switch (this.kind) {
                case RODZAJPRZYSTANEK:
                default:
                    return R.drawable.ic_trasa_01_przystanek;
                case RODZAJFAVPRZYSTANEK:
                    return R.drawable.ic_trasa_02_ulubiony;
                case RODZAJGRUPA:
                    return R.drawable.ic_trasa_03_grupy;
                case RODZAJTUTAJ:
                    return R.drawable.ic_trasa_04_gps;
                case RODZAJMIEJSCE:
                    return R.drawable.ic_trasa_05_mapa;
                case RODZAJADRES:
                    return R.drawable.ic_trasa_06_adres;
            }
        }

        /**
         * The label comes from TrackFavEntry2 for the current kind, which may be null before
         * anything is chosen.
         */
        public String label() {
            return TrackFavEntry2.kindLabel(kind);
        }

        /**
         * Returns the stop name, group name, formatted coordinates or address for the current
         * kind, or an empty string when the kind is unset or its value is null.
         */
        public String displayText() {
            if (TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK == this.kind
                    && stop != null)
                return this.stop.getName();

            if (TrackFavEntry2.Rodzaje.RODZAJFAVPRZYSTANEK == this.kind
                    && stop != null)
                return this.stop.getName();

            if (TrackFavEntry2.Rodzaje.RODZAJGRUPA == this.kind
                    && group != null)
                return group.getName();

            if (TrackFavEntry2.Rodzaje.RODZAJMIEJSCE == this.kind
                    && place != null)
                return place.formatCoords(true);

            if (TrackFavEntry2.Rodzaje.RODZAJTUTAJ == this.kind
                    && place != null)
                return place.formatCoords(true);

            if (TrackFavEntry2.Rodzaje.RODZAJADRES == this.kind
                    && address != null)
                return address;

            return "";
        }

        public void setStop(Stop st) {
            stop = st;
            kind = TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK;
        }

        public void setFavStop(Stop st) {
            stop = st;
            kind = TrackFavEntry2.Rodzaje.RODZAJFAVPRZYSTANEK;
        }

        public String key() {
            return key;
        }

        public void setGroup(StopGroup st) {
            group = st;
            kind = TrackFavEntry2.Rodzaje.RODZAJGRUPA;
        }

        /**
         * Current position and map point both keep the GeoPoint with its stops list, which the
         * search uses as this side's stops.
         */
        public void setHere(NewTrackList2.GeoPoint geo) {
            place = geo;
            kind = TrackFavEntry2.Rodzaje.RODZAJTUTAJ;
        }

        public void setPlace(NewTrackList2.GeoPoint geo) {
            place = geo;
            kind = TrackFavEntry2.Rodzaje.RODZAJMIEJSCE;
        }

        /**
         * An address keeps both its text, for display, and its GeoPoint, whose stops the search
         * uses.
         */
        public void setAddress(String addr, NewTrackList2.GeoPoint geo) {
            place = geo;
            address = addr;
            kind = TrackFavEntry2.Rodzaje.RODZAJADRES;
        }

        /**
         * Reads tr2rodzaj plus the key and tr2wid plus the key from MainActivity's preferences,
         * with -1 when nothing is stored. Only stop and group kinds are restored, and only if the
         * id still resolves in the model.
         */
        public boolean loadFrom(Context ctx, FavoritesListModel model) {
            DebugLog.log("NewTrackList2->", "load");
            SharedPreferences prefs = MainActivity.getInstance().prefs;
            int storedKindRodzaj = prefs.getInt("tr2rodzaj" + key, -1);
            if (storedKindRodzaj == TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK.ordinal()) {
                int wid = prefs.getInt("tr2wid" + key, -1);
                DebugLog.log("NewTrackList2->", "load wid = " + wid);
                Stop st = model.findFavoriteStopById(wid);
                if (st != null) {
                    this.setStop(st);
                    return true;
                }
            }
            storedKindRodzaj = prefs.getInt("tr2rodzaj" + key, -1);
            if (storedKindRodzaj == TrackFavEntry2.Rodzaje.RODZAJGRUPA.ordinal()) {
                int wid = prefs.getInt("tr2wid" + key, -1);
                StopGroup st = model.findGroupById(wid);
                if (st != null) {
                    this.setGroup(st);
                    return true;
                }
            }
            return this.fallback;
        }

        /**
         * Writes to the context's default shared preferences, with each put committed on its own.
         * A favourite stop is saved with the plain stop kind, so loadFrom brings it back as a
         * plain stop. Map, address and current-position choices are not saved and leave earlier
         * values in place.
         */
        public void saveTo(Context ctx) {
            DebugLog.log("NewTrackList2->", "save");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            if ((this.kind() == TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK
                    || this.kind() == TrackFavEntry2.Rodzaje.RODZAJFAVPRZYSTANEK)
                    && stop != null) {
                DebugLog.log("NewTrackList2->", "save przystanek we != null");
                prefs.edit().putInt("tr2rodzaj" + key, TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK.ordinal()).commit();
                prefs.edit().putInt("tr2wid" + key, stop.getPermanentId()).commit();
            }
            if (this.kind() == TrackFavEntry2.Rodzaje.RODZAJGRUPA && group != null) {
                prefs.edit().putInt("tr2rodzaj" + key, this.kind().ordinal()).commit();
                prefs.edit().putInt("tr2wid" + key, group.getId()).commit();
            }
        }

        /**
         * Static getters used from the outer class; they return the field as it is, null included.
         */
        public static Stop stopOf(NewTrackList2.Endpoint ep) {
            return ep.stop;
        }

        public static StopGroup groupOf(NewTrackList2.Endpoint ep) {
            return ep.group;
        }

        public static NewTrackList2.GeoPoint placeOf(NewTrackList2.Endpoint ep) {
            return ep.place;
        }

        /**
         * Copies kind and values but not fallback, and takes the key passed in. place and stop
         * refer to the same objects as in the original.
         */
        public Endpoint(Endpoint orig, String key) {
            this.kind = orig.kind;
            this.address = orig.address;
            this.stop = orig.stop;
            this.group = orig.group;
            this.place = orig.place;
            this.key = key;
        }


    }

    /**
     * A point in microdegrees, that is degrees times 1,000,000, together with the stops that came
     * with it from the picker.
     */
    public class GeoPoint {
        public int lonE6;
        public int latE6;
        public ArrayList<Stop> stops;

        /**
         * Splits decimal degrees into whole degrees, minutes and seconds by truncation. For
         * 50.0625: degrees are 50, minutesDecimal is 3.75 so minutes are 3, and 0.75 times 60
         * gives 45.0 seconds, producing 50° 3' 45.0". The decimal separator from %.1f follows the
         * default locale.
         */
        public final String formatDegrees(double value) {
            int degrees = (int) value;
            double minutesDecimal = (value - degrees) * 60.0;
            int minutes = (int) minutesDecimal;
            double secondsDecimal = (minutesDecimal - minutes) * 60.0;
            return String.format("%d\u00b0 %d' %.1f\"", new Object[]{degrees,
                            Integer.valueOf(minutes), Double.valueOf(secondsDecimal)});
        }

        /**
         * Latitude comes first with N and longitude with E, and the sign is not checked. true puts
         * a line break after N; false puts a space.
         */
        public String formatCoords(boolean latStdFormat) {
            return "" + formatDegrees((double) latE6 / 1000000.0D)
                            + (latStdFormat ? "N\n" : " ")
                            + formatDegrees((double) lonE6 / 1000000.0D) + "E";
        }
    }
}
