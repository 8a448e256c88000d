/*
 * Shows one planned trip, either a timetable search result or a route-planner result, as one to
 * three legs with their stop lists, and offers actions on it through the options menu. onCreate
 * picks the source from the type of the city model and reads viewType for the chosen position. It
 * then inflates the matching layout, finds the views in setupToolbar and fills them with
 * bindTimetableTrack or bindRouteTrack. The bind methods also keep stop and line names in fields,
 * because the menu does not exist yet when they run; onPrepareOptionsMenu later copies those names
 * into item titles and sets visibility per mode and viewType. The menu handlers reuse position,
 * viewType and isTimetable to open line or stop screens, share, copy, show the map or toggle a
 * favourite row in the database.
 */
package com.jaltevik.tracks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.MyMapActivity2;
import com.jaltevik.activities.StopLinesActivity;
import com.jaltevik.ThemeHelper;
import com.jaltevik.buslist.BusDetailsActivity;
import com.jaltevik.TrackSegment;
import com.jaltevik.TransitDataModel;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.TransportDatabase;
import com.jaltevik.SingleChangeTrack;
import com.jaltevik.OneChangeTrack;
import com.jaltevik.TrackItemTwoChanges;
import com.jaltevik.TrackBase;
import com.jaltevik.BusStop;
import com.jaltevik.HistoryEntry;
import com.jaltevik.DirectTrack;
import com.jaltevik.DualTrack;
import com.jaltevik.BusLine2;
import com.jaltevik.DepartureBoard;
import com.jaltevik.SettingsLauncher;
import com.jaltevik.tr2.track.TrackFavEntry2;
import com.jaltevik.trcommon.TrackFavEntry;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import java.util.List;

public class TrackDetailsActivity extends AppCompatActivity {

    /**
     * First-leg views, looked up by findFirstStopViews on every setupToolbar call whatever
     * viewType is; both bind methods write to them in every branch.
     */
    public TextView directionFrom;
    public TextView directionTo;

    public TextView timeDirectionFrom;
    public TextView timeDirectionTo;

    /**
     * Second-leg views, looked up only when viewType is 1 or 2 and null otherwise; the bind
     * methods touch them only in those branches.
     */
    public TextView directionFrom2;
    public TextView directionTo2;

    /**
     * Third-leg views, found only for viewType 2 and written only by the viewType 2 branch of
     * bindRouteTrack.
     */
    public TextView directionFrom3;
    public TextView directionTo3;

    public TextView busName;
    public TextView busName2;
    public TextView busName3;

    public TextView timeDirectionFrom2;
    public TextView timeDirectionTo2;

    public TextView departureTime;
    public TextView arrivalTime;

    public TextView timeDirectionFrom3;
    public TextView timeDirectionTo3;


    public LinearLayout stopsLayout1;
    public LinearLayout stopsLayout2;
    public LinearLayout stopsLayout3;
    /**
     * Layout selector read from the list adapter's getItemViewType in onCreate: 0 picks the
     * track_details_0_changes layouts, 1 the one-change layouts and 2 the two-change layouts. It
     * must be set before setupToolbar, which decides from it which leg views to look up.
     */
    public int viewType = 0;


    /**
     * Offset-free form; every leg in bindRouteTrack uses this one.
     */
    public SpannableStringBuilder buildDepartureText(TrackSegment stopTimes) {
        return buildDepartureTextOffset(stopTimes, 0);
    }

    /**
     * Reads routeData.scheduleFlag, so it needs route mode, where routeData is set. The shift is
     * subtracted from the segment's departure time before it reaches buildTimeText.
     */
    public SpannableStringBuilder buildDepartureTextOffset(TrackSegment stopTimes, int shift) {
        // The clock time is taken from the trip's times at the start index and converted by
        // ConstJ.formatTime.
        return DepartureBoard.buildTimeText(routeData.scheduleFlag, null, ConstJ.formatTime(stopTimes.trip.times[stopTimes.getStartIndex()]), null, stopTimes.getLine().number, stopTimes.getDepartureTime() - shift, null, false, false, 0);
    }

    public SpannableStringBuilder buildArrivalText(TrackSegment stopTimes) {
        return buildArrivalTextOffset(stopTimes, 0);
    }

    /**
     * Mirror of the departure form: it uses the trip time at the end index and adds shift to the
     * arrival time. With shift 2 a departure of 600 goes in as 598 and an arrival of 630 as 632.
     */
    public SpannableStringBuilder buildArrivalTextOffset(TrackSegment stopTimes, int shift) {
        return DepartureBoard.buildTimeText(routeData.scheduleFlag, null, ConstJ.formatTime(stopTimes.trip.times[stopTimes.getEndIndex()]), null, stopTimes.getLine().number, stopTimes.getArrivalTime() + shift, null, false, false, 0);
    }

    /**
     * Colours oldText blue except its last character, then colours appendText with the same blue.
     * Callers pass the view's current text plus a space and an empty appendText. For "12:05 Park "
     * (length 11) the first span covers 0..10, which is everything but the added space, and the
     * second span has zero length.
     */
    public final void setBlueSpannedText(TextView textView, String oldText, String appendText) {
        int length = oldText.length();
        Spannable newSpan = Spannable.Factory.getInstance().newSpannable(oldText + appendText);
        newSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_darek_glowny1_blekitny)),
                0,
                length - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        newSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_darek_glowny1_blekitny)),
                length,
                newSpan.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(newSpan);
    }

    /**
     * Row text for a stop with a known time. oldText is the time, coloured blue except its last
     * character, and appendText is the stop name in a theme colour: glowny2_czarny when
     * appInverted is set, glowny2_szary otherwise. No separator is inserted, so any space must
     * already be part of one of the two strings.
     */
    public final void setSpannedStopText(TextView textView, String oldText, String appendText) {
        int length = oldText.length();
        Spannable newSpan = Spannable.Factory.getInstance().newSpannable(oldText + appendText);
        newSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_darek_glowny1_blekitny)),
                0,
                length - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        newSpan.setSpan(new ForegroundColorSpan(getResources().getColor(MainActivity.appInverted ? R.color.material_darek_glowny2_czarny : R.color.material_darek_glowny2_szary)),
                length,
                newSpan.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(newSpan);
    }

    /**
     * Used for timetable rows that have no time. With oldText "00:00 " (length 6) the transparent
     * span covers 0..5, which hides the digits while they still take their width, so names line up
     * with rows that show a time. The space at index 5 is outside both spans, and the name after
     * it gets the same theme colour as setSpannedStopText.
     */
    public final void setSpannedTransparentText(TextView textView, String oldText, String appendText) {
        int length = oldText.length();
        Spannable newSpan = Spannable.Factory.getInstance().newSpannable(oldText + appendText);
        newSpan.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.transparent)),
                0,
                length - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        newSpan.setSpan(new ForegroundColorSpan(getResources().getColor(MainActivity.appInverted ? R.color.material_darek_glowny2_czarny : R.color.material_darek_glowny2_szary)),
                length,
                newSpan.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(newSpan);
    }

    /**
     * Allowed only when both getTrackStartKind() and getTrackEndKind() equal the ordinal of GRUPA or
     * PRZYSTANEK. The comparison is by ordinal, so reordering the enum changes the result.
     */
    public final boolean canSaveFavorite() {
        boolean canSaveA = JaltevikApp.getTrackStartKind() == TrackFavEntry.RodzajMiejsca.GRUPA.ordinal() || JaltevikApp.getTrackStartKind() == TrackFavEntry.RodzajMiejsca.PRZYSTANEK.ordinal();
        boolean canSaveB = JaltevikApp.getTrackEndKind() == TrackFavEntry.RodzajMiejsca.GRUPA.ordinal() || JaltevikApp.getTrackEndKind() == TrackFavEntry.RodzajMiejsca.PRZYSTANEK.ordinal();
        return canSaveA && canSaveB;
    }

    /**
     * Route-mode counterpart of canSaveFavorite. It compares the same kind values from JaltevikApp
     * with the ordinals of TrackFavEntry2.Rodzaje, and needs RODZAJPRZYSTANEK or RODZAJGRUPA at
     * both ends. onPrepareOptionsMenu hides the favourite item when it returns false.
     */
    public final boolean canSaveFavoriteV2() {
        boolean canSaveA = JaltevikApp.getTrackStartKind() == TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK.ordinal() || JaltevikApp.getTrackStartKind() == TrackFavEntry2.Rodzaje.RODZAJGRUPA.ordinal();
        boolean canSaveB = JaltevikApp.getTrackEndKind() == TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK.ordinal() || JaltevikApp.getTrackEndKind() == TrackFavEntry2.Rodzaje.RODZAJGRUPA.ordinal();
        return canSaveA && canSaveB;
    }

    /**
     * getTrackStartKind and getTrackEndKind are used as indexes into RodzajMiejsca.values(), so they
     * must be valid ordinals. Both callers check canSaveFavorite first.
     */
    public final boolean isFavoriteSaved() {
        TrackFavEntry entry = new TrackFavEntry(TrackFavEntry.RodzajMiejsca.values()[JaltevikApp.getTrackStartKind()],
                JaltevikApp.getTrackStartName(),
                0,
                TrackFavEntry.RodzajMiejsca.values()[JaltevikApp.getTrackEndKind()],
                JaltevikApp.getTrackEndName(),
                0);
        // The match is decided by the timetable model's isDuplicateTrack, not by a query here;
        // toggleFavorite calls timetable.refreshAll after each write.
        return JaltevikApp.getTransitDataModel().isDuplicateTrack(entry);
    }

    /**
     * True when at least one row matches. getTrackFavoriteArgs must supply the five bind values in
     * placeholder order, and the same array feeds the DELETE and INSERT in toggleFavorite. The
     * cursor is closed before the method returns.
     */
    public final boolean isFavoriteSavedV2() {
        boolean result = true;
        Cursor cursor = JaltevikApp.getDatabase().rawQuery("SELECT 1 FROM favtrasyv2 WHERE id_miasto=? AND rodzajskad=? AND skad=? AND rodzajdokad=? AND dokad=?", JaltevikApp.getTrackFavoriteArgs());
        int count = cursor.getCount();
        // Any row at all counts: count 0 gives false, and count 1 or more, duplicates included,
        // leaves true.
        if (count < 1) {
            result = false;
        }
        cursor.close();

        return result;
    }

    /**
     * Needs setContentView to have run first, otherwise each lookup returns null. It fills the
     * first-leg fields that both bind methods write to for every viewType.
     */
    public final void findFirstStopViews() {
        stopsLayout1 = (LinearLayout) findViewById(R.id.tdi_ll_stops);

        departureTime = (TextView) findViewById(R.id.tdi_departure_time);
        arrivalTime = (TextView) findViewById(R.id.tdi_arrival_time);

        busName = (TextView) findViewById(R.id.tdi_tv_bus_name);
        directionFrom = (TextView) findViewById(R.id.tdi_tv_direction_from);
        directionTo = (TextView) findViewById(R.id.tdi_tv_direction_to);
        timeDirectionFrom = (TextView) findViewById(R.id.tdi_tv_time_direction_from);
        timeDirectionTo = (TextView) findViewById(R.id.tdi_tv_time_direction_to);
    }

    /**
     * Called from onCreate after setContentView and before binding; it is also where the view
     * fields get filled, so binding any earlier would hit null views. Up navigation set here
     * arrives in onOptionsItemSelected as android.R.id.home.
     */
    public final void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setTitle(R.string.track_details_title);
        findFirstStopViews(); //ustawic trzeba zawsze, bo zawsze bedzie layout z tylko jednym stopsem
        // viewType 1 needs the second-leg views and 2 needs the second and third; any other value
        // leaves them null.
        if (viewType == 1) {
            findSecondStopViews();
        } else if (viewType == 2) {
            findSecondStopViews();
            findThirdStopViews();
        }
    }

    /**
     * Second-leg counterpart of findFirstStopViews, using the ids that end in 2.
     */
    public final void findSecondStopViews() {
        stopsLayout2 = (LinearLayout) findViewById(R.id.tdi_ll_stops2);

        busName2 = (TextView) findViewById(R.id.tdi_tv_bus_name2);
        directionFrom2 = (TextView) findViewById(R.id.tdi_tv_direction_from2);
        directionTo2 = (TextView) findViewById(R.id.tdi_tv_direction_to2);
        timeDirectionFrom2 = (TextView) findViewById(R.id.tdi_tv_time_direction_from2);
        timeDirectionTo2 = (TextView) findViewById(R.id.tdi_tv_time_direction_to2);
    }

    /**
     * Timetable source, set only in timetable mode; history.get(position) holds the entry shown.
     */
    public TransitDataModel timetable;
    /**
     * Route-planner source, set only in route mode and left null otherwise. showOnMap uses the
     * null to tell the modes apart, and copy and share, which read it, are hidden in timetable
     * mode.
     */
    public FavoritesListModel routeData;
    /**
     * Index of the shown item, taken from the track_position extra. It indexes timetable.history
     * in timetable mode and routeData.pending in route mode.
     */
    public int position = 0;
    /**
     * Menu items stay null until onPrepareOptionsMenu runs. The bind methods run earlier, from
     * onCreate, so each title update there is guarded, and the names are also kept in the String
     * fields below for the menu to use.
     */
    public MenuItem favoriteItem, stopChange1Item, stopChange2Item, line1Item, line2Item, line3Item, stopStartItem, stopFinishItem;
    public String startStopName, endStopName, stopChange1Name, stopChange2Name, line1Name, line2Name, line3Name;
    /**
     * Overwritten in onCreate, but only when a city model exists.
     */
    public boolean isTimetable = true;


    /**
     * Fills the layout from a timetable history entry: a DirectTrack when viewType is 0 and a
     * DualTrack when it is 1. The casts assume getItemViewType agrees with the entry type. Stop
     * and line names come from timetable.stops and linesByKey, looked up by the entry's indexes
     * and keys.
     */
    public final void bindTimetableTrack() {
        if (viewType == 0) {
            DirectTrack dt0 = (DirectTrack) timetable.history.get(position);

            startStopName = UtilsCommon.formatName(timetable.stops.get(dt0.startIndex).name);
            if (stopStartItem != null) {
                stopStartItem.setTitle(getString(R.string.menu_label_stop) + " " + startStopName);
            }

            endStopName = UtilsCommon.formatName(timetable.stops.get(dt0.endIndex).name);
            if (stopFinishItem != null) {
                stopFinishItem.setTitle(getString(R.string.menu_label_stop) + " " + endStopName);
            }

            line1Name = UtilsCommon.formatName(timetable.linesByKey.get(dt0.startLineKey).name);
            if (line1Item != null) {
                line1Item.setTitle(getString(R.string.menu_label_line) + " " + line1Name);
            }

            // The line's description is shown as the origin side, followed by an arrow, and its
            // route as the destination.
            String from1 = UtilsCommon.formatName(timetable.linesByKey.get(dt0.startLineKey).description);
            String to1 = UtilsCommon.formatName(timetable.linesByKey.get(dt0.startLineKey).route);
            departureTime.setText(dt0.getDepartureText());
            arrivalTime.setText(dt0.getArrivalText());
            busName.setText(dt0.getStartName(timetable));
            directionFrom.setText(from1 + " " + getString(R.string.symbol_arrow));
            directionTo.setText(to1);
            timeDirectionFrom.setText(dt0.getStartTime() + " " + startStopName);
            timeDirectionTo.setText(dt0.getEndTime() + " " + endStopName);


            // Skips the first and the last entry of the stop list (the boarding and alighting stops):
            // with 6 stops indexes 1..4 get a row, and with 2 stops the loop adds nothing.
            for (int i = 1; i < dt0.stops.size() - 1; i++) { //BEZ podst Wys i Oddz
                BusStop current1 = dt0.stops.get(i);
                View viewRow1 = getLayoutInflater().inflate((MainActivity.appInverted) ? R.layout.track_details_stop_item : R.layout.track_details_stop_item_dark, null, false);
                TextView stopNameT1 = (TextView) viewRow1.findViewById(R.id.tdsi_tv_time_direction);
                setSpannedTransparentText(stopNameT1, "00:00 ", UtilsCommon.formatName(current1.name));
                stopsLayout1.addView(viewRow1, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }
        } else if (viewType == 1) {
            DualTrack dt = (DualTrack) timetable.history.get(position);

            // In this branch the start, change and end names used for menu titles are taken
            // without formatName, while the text views get formatted names.
            startStopName = timetable.stops.get(dt.startIndex).name;
            // The first-leg label uses forwardStops[0] rather than the stop at startIndex, and the
            // label for arriving at the change is the last entry of forwardStops.
            String firstStopName = dt.forwardStops.get(0).name;
            if (stopStartItem != null) {
                stopStartItem.setTitle(getString(R.string.menu_label_stop) + " " + startStopName);
            }

            firstStopName = UtilsCommon.formatName(firstStopName);

            stopChange1Name = timetable.stops.get(dt.getStopIndex()).name;
            if (stopChange1Item != null) {
                stopChange1Item.setTitle(getString(R.string.menu_label_stop) + " " + stopChange1Name);
            }

            String changeArrivalStopName = UtilsCommon.formatName(dt.forwardStops.get(dt.forwardStops.size() - 1).name);

            line1Name = UtilsCommon.formatName(timetable.linesByKey.get(dt.startLineKey).name);
            if (line1Item != null) {
                line1Item.setTitle(getString(R.string.menu_label_line) + " " + line1Name);
            }

            String from1 = UtilsCommon.formatName(timetable.linesByKey.get(dt.startLineKey).description);
            String to1 = UtilsCommon.formatName(timetable.linesByKey.get(dt.startLineKey).route);
            departureTime.setText(dt.getDepartureText());
            arrivalTime.setText(dt.getArrivalText());
            busName.setText(dt.getStartName(timetable));
            directionFrom.setText(from1 + " " + getString(R.string.symbol_arrow));
            directionTo.setText(to1);
            timeDirectionFrom.setText(dt.getStartTime() + " " + firstStopName);
            // The first leg ends at getTimeAText, the time at the change stop; the second block
            // below starts at getTimeBText.
            timeDirectionTo.setText(dt.getTimeAText() + " " + changeArrivalStopName);




            // Same trimming as the direct case: the first and last entries of forwardStops already
            // appear in the header lines, so only the stops between them get rows in stopsLayout1.
            for (int i = 1; i < dt.forwardStops.size() - 1; i++) { //BEZ podst Wys i Oddz
                BusStop current1 = dt.forwardStops.get(i);
                View viewRow1 = getLayoutInflater().inflate((MainActivity.appInverted) ? R.layout.track_details_stop_item : R.layout.track_details_stop_item_dark, null, false);
                TextView stopNameT1 = (TextView) viewRow1.findViewById(R.id.tdsi_tv_time_direction);
                setSpannedTransparentText(stopNameT1, "00:00 ", UtilsCommon.formatName(current1.name));
                stopsLayout1.addView(viewRow1, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }

            String changeStopName = UtilsCommon.formatName(timetable.stops.get(dt.getStopIndex()).name);
            endStopName = timetable.stops.get(dt.endIndex).name;
            if (stopFinishItem != null) {
                stopFinishItem.setTitle(getString(R.string.menu_label_stop) + " " + endStopName);
            }

            String lastStopName = UtilsCommon.formatName(endStopName);
            line2Name = UtilsCommon.formatName(timetable.linesByKey.get(dt.endLineKey).name);
            if (line2Item != null) {
                line2Item.setTitle(getString(R.string.menu_label_line) + " " + line2Name);
            }

            String from2 = UtilsCommon.formatName(timetable.linesByKey.get(dt.endLineKey).description);
            String to2 = UtilsCommon.formatName(timetable.linesByKey.get(dt.endLineKey).route);
            busName2.setText(dt.getEndName(timetable));
            directionFrom2.setText(from2 + " " + getString(R.string.symbol_arrow));
            directionTo2.setText(to2);
            timeDirectionFrom2.setText(dt.getTimeBText() + " " + changeStopName);
            timeDirectionTo2.setText(dt.getEndTime() + " " + lastStopName);


            // backwardStops fill the second leg's list in stopsLayout2, again without their first
            // and last entries; with 3 stops only index 1 gets a row.
            for (int i = 1; i < dt.backwardStops.size() - 1; i++) { //BEZ podst Wys i Oddz
                BusStop current1 = dt.backwardStops.get(i);
                View viewRow1 = getLayoutInflater().inflate((MainActivity.appInverted) ? R.layout.track_details_stop_item : R.layout.track_details_stop_item_dark, null, false);
                TextView stopNameT1 = (TextView) viewRow1.findViewById(R.id.tdsi_tv_time_direction);
                setSpannedTransparentText(stopNameT1, "00:00 ", UtilsCommon.formatName(current1.name));
                stopsLayout2.addView(viewRow1, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }
        }
    }

    /**
     * Fills the layout from routeData.pending.get(position): a SingleChangeTrack for viewType 0, a
     * OneChangeTrack for 1 and a TrackItemTwoChanges for 2. Every leg fills its block the same
     * way: header names from its from and to, its line's directionName and details, times from
     * buildDepartureText and buildArrivalText, and one row for each entry of
     * trip.getStopsBetween(start, end) in that leg's stops layout. Unlike the timetable rows,
     * these rows carry real times.
     */
    public final void bindRouteTrack() {
        if (viewType == 0) {
            SingleChangeTrack sct = (SingleChangeTrack) routeData.pending.get(position);
            String firstFrom = UtilsCommon.formatName(sct.firstLeg.from.getName());
            startStopName = firstFrom;
            if (stopStartItem != null) {
                stopStartItem.setTitle(getString(R.string.menu_label_stop) + " " + firstFrom);
            }
            String firstTo = UtilsCommon.formatName(sct.firstLeg.to.getName());
            endStopName = firstTo;
            if (stopFinishItem != null) {
                stopFinishItem.setTitle(getString(R.string.menu_label_stop) + " " + firstTo);
            }
            String from0 = UtilsCommon.formatName(sct.firstLeg.getLine().directionName);
            String to0 = UtilsCommon.formatName(sct.firstLeg.getLine().details);
            line1Name = UtilsCommon.formatName(sct.firstLeg.getLine().number);
            if (line1Item != null) {
                line1Item.setTitle(getString(R.string.menu_label_line) + " " + line1Name);
            }

            departureTime.setText(sct.getDepartureTimeText());
            arrivalTime.setText(sct.getArrivalTimeText());

            busName.setText(sct.firstLeg.getLine().number);
            directionFrom.setText(from0 + " " + getString(R.string.symbol_arrow));
            directionTo.setText(to0);
            timeDirectionFrom.setText(buildDepartureText(sct.firstLeg) + " " + firstFrom);
            timeDirectionTo.setText(buildArrivalText(sct.firstLeg) + " " + firstTo);
            // The SpannableStringBuilder was joined into a plain String above, so its spans are
            // not carried over. Each call here rereads the text and colours the whole line blue
            // except the trailing space it adds.
            setBlueSpannedText(timeDirectionFrom, timeDirectionFrom.getText() + " ", "");
            setBlueSpannedText(timeDirectionTo, timeDirectionTo.getText() + " ", "");
            // Each element is a pair: index 0 is the time, which becomes the blue part of the row,
            // and index 1 is the stop name.
            List<String[]> data0 = sct.firstLeg.trip.getStopsBetween(sct.firstLeg.getStartIndex(), sct.firstLeg.getEndIndex());
            for (int i = 0; i < data0.size(); i++) {
                View viewRow0 = getLayoutInflater().inflate((MainActivity.appInverted) ? R.layout.track_details_stop_item : R.layout.track_details_stop_item_dark, null, false);
                String[] timeNameArray0 = data0.get(i);
                TextView stopNameT0 = (TextView) viewRow0.findViewById(R.id.tdsi_tv_time_direction);
                setSpannedStopText(stopNameT0, timeNameArray0[0], UtilsCommon.formatName(timeNameArray0[1]));
                stopsLayout1.addView(viewRow0, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }
        } else if (viewType == 1) {
            // Two legs: the first leg's end serves both as the header arrival and as the first
            // change stop, and endStopName comes from secondLeg.to.
            OneChangeTrack oct = (OneChangeTrack) routeData.pending.get(position);
            String firstFrom = UtilsCommon.formatName(oct.firstLeg.from.getName());
            startStopName = firstFrom;
            if (stopStartItem != null) {
                stopStartItem.setTitle(getString(R.string.menu_label_stop) + " " + firstFrom);
            }
            String firstTo = UtilsCommon.formatName(oct.firstLeg.to.getName());
            stopChange1Name = firstTo;
            if (stopChange1Item != null) {
                stopChange1Item.setTitle(getString(R.string.menu_label_stop) + " " + firstTo);
            }
            String from0 = UtilsCommon.formatName(oct.firstLeg.getLine().directionName);
            String to0 = UtilsCommon.formatName(oct.firstLeg.getLine().details);
            line1Name = UtilsCommon.formatName(oct.firstLeg.getLine().number);
            if (line1Item != null) {
                line1Item.setTitle(getString(R.string.menu_label_line) + " " + line1Name);
            }
            departureTime.setText(oct.getDepartureTimeText());
            arrivalTime.setText(oct.getArrivalTimeText());
            busName.setText(oct.firstLeg.getLine().number);
            directionFrom.setText(from0 + " " + getString(R.string.symbol_arrow));
            directionTo.setText(to0);
            timeDirectionFrom.setText(buildDepartureText(oct.firstLeg) + " " + firstFrom);
            timeDirectionTo.setText(buildArrivalText(oct.firstLeg) + " " + firstTo);
            setBlueSpannedText(timeDirectionFrom, timeDirectionFrom.getText() + " ", "");
            setBlueSpannedText(timeDirectionTo, timeDirectionTo.getText() + " ", "");
            List<String[]> data0 = oct.firstLeg.trip.getStopsBetween(oct.firstLeg.getStartIndex(), oct.firstLeg.getEndIndex());
            for (int i = 0; i < data0.size(); i++) {
                View viewRow0 = getLayoutInflater().inflate((MainActivity.appInverted) ? R.layout.track_details_stop_item : R.layout.track_details_stop_item_dark, null, false);
                String[] timeNameArray0 = data0.get(i);
                TextView stopNameT0 = (TextView) viewRow0.findViewById(R.id.tdsi_tv_time_direction);
                setSpannedStopText(stopNameT0, timeNameArray0[0], UtilsCommon.formatName(timeNameArray0[1]));
                stopsLayout1.addView(viewRow0, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }


            // The boarding stop of the second block is read from secondLeg itself rather than
            // copied from firstLeg.to.
            String secondFrom = UtilsCommon.formatName(oct.secondLeg.from.getName());
            endStopName = UtilsCommon.formatName(oct.secondLeg.to.getName());
            if (stopFinishItem != null) {
                stopFinishItem.setTitle(getString(R.string.menu_label_stop) + " " + endStopName);
            }
            String from1 = UtilsCommon.formatName(oct.secondLeg.getLine().directionName);
            String to1 = UtilsCommon.formatName(oct.secondLeg.getLine().details);
            line2Name = UtilsCommon.formatName(oct.secondLeg.getLine().number);
            if (line2Item != null) {
                line2Item.setTitle(getString(R.string.menu_label_line) + " " + line2Name);
            }
            busName2.setText(oct.secondLeg.getLine().number);
            directionFrom2.setText(from1 + " " + getString(R.string.symbol_arrow));
            directionTo2.setText(to1);
            timeDirectionFrom2.setText(buildDepartureText(oct.secondLeg) + " " + secondFrom);
            timeDirectionTo2.setText(buildArrivalText(oct.secondLeg) + " " + endStopName);
            setBlueSpannedText(timeDirectionFrom2, timeDirectionFrom2.getText() + " ", "");
            setBlueSpannedText(timeDirectionTo2, timeDirectionTo2.getText() + " ", "");

            List<String[]> data1 = oct.secondLeg.trip.getStopsBetween(oct.secondLeg.getStartIndex(), oct.secondLeg.getEndIndex());
            for (int i = 0; i < data1.size(); i++) {
                View viewRow1 = getLayoutInflater().inflate((MainActivity.appInverted) ? R.layout.track_details_stop_item : R.layout.track_details_stop_item_dark, null, false);
                String[] timeNameArray = data1.get(i);
                TextView stopNameT = (TextView) viewRow1.findViewById(R.id.tdsi_tv_time_direction);
                setSpannedStopText(stopNameT, timeNameArray[0], UtilsCommon.formatName(timeNameArray[1]));
                stopsLayout2.addView(viewRow1, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }



        } else if (viewType == 2) {
            // Three legs: firstLeg.to is change 1, secondLeg.to is change 2 and thirdLeg.to is the
            // end. Each leg's rows go to stopsLayout1, 2 and 3 in turn.
            TrackItemTwoChanges ttc = (TrackItemTwoChanges) routeData.pending.get(position);


            String firstFrom = UtilsCommon.formatName(ttc.firstLeg.from.getName());
            startStopName = firstFrom;
            if (stopStartItem != null) {
                stopStartItem.setTitle(getString(R.string.menu_label_stop) + " " + firstFrom);
            }
            String firstTo = UtilsCommon.formatName(ttc.firstLeg.to.getName());
            stopChange1Name = firstTo;
            if (stopChange1Item != null) {
                stopChange1Item.setTitle(getString(R.string.menu_label_stop) + " " + firstTo);
            }
            String from0 = UtilsCommon.formatName(ttc.firstLeg.getLine().directionName);
            String to0 = UtilsCommon.formatName(ttc.firstLeg.getLine().details);
            line1Name = UtilsCommon.formatName(ttc.firstLeg.getLine().number);
            if (line1Item != null) {
                line1Item.setTitle(getString(R.string.menu_label_line) + " " + line1Name);
            }
            departureTime.setText(ttc.getDepartureTimeText());
            arrivalTime.setText(ttc.getArrivalTimeText());
            busName.setText(ttc.firstLeg.getLine().number);
            directionFrom.setText(from0 + " " + getString(R.string.symbol_arrow));
            directionTo.setText(to0);
            timeDirectionFrom.setText(buildDepartureText(ttc.firstLeg) + " " + firstFrom);
            timeDirectionTo.setText(buildArrivalText(ttc.firstLeg) + " " + firstTo);
            setBlueSpannedText(timeDirectionFrom, timeDirectionFrom.getText() + " ", "");
            setBlueSpannedText(timeDirectionTo, timeDirectionTo.getText() + " ", "");
            List<String[]> data0 = ttc.firstLeg.trip.getStopsBetween(ttc.firstLeg.getStartIndex(), ttc.firstLeg.getEndIndex());
            for (int i = 0; i < data0.size(); i++) {
                View viewRow0 = getLayoutInflater().inflate((MainActivity.appInverted) ? R.layout.track_details_stop_item : R.layout.track_details_stop_item_dark, null, false);
                String[] timeNameArray0 = data0.get(i);
                TextView stopNameT0 = (TextView) viewRow0.findViewById(R.id.tdsi_tv_time_direction);
                setSpannedStopText(stopNameT0, timeNameArray0[0], UtilsCommon.formatName(timeNameArray0[1]));
                stopsLayout1.addView(viewRow0, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }

            String secondFrom = UtilsCommon.formatName(ttc.secondLeg.from.getName());
            stopChange2Name = UtilsCommon.formatName(ttc.secondLeg.to.getName());
            if (stopChange2Item != null) {
                stopChange2Item.setTitle(getString(R.string.menu_label_stop) + " " + stopChange2Name);
            }
            String from1 = UtilsCommon.formatName(ttc.secondLeg.getLine().directionName);
            String to1 = UtilsCommon.formatName(ttc.secondLeg.getLine().details);
            line2Name = UtilsCommon.formatName(ttc.secondLeg.getLine().number);
            if (line2Item != null) {
                line2Item.setTitle(getString(R.string.menu_label_line) + " " + line2Name);
            }
            busName2.setText(ttc.secondLeg.getLine().number);
            directionFrom2.setText(from1 + " " + getString(R.string.symbol_arrow));
            directionTo2.setText(to1);
            timeDirectionFrom2.setText(buildDepartureText(ttc.secondLeg) + " " + secondFrom);
            // The second block ends at stopChange2Name, which is also the title of the second
            // change-stop menu item.
            timeDirectionTo2.setText(buildArrivalText(ttc.secondLeg) + " " + stopChange2Name);
            setBlueSpannedText(timeDirectionFrom2, timeDirectionFrom2.getText() + " ", "");
            setBlueSpannedText(timeDirectionTo2, timeDirectionTo2.getText() + " ", "");

            List<String[]> data1 = ttc.secondLeg.trip.getStopsBetween(ttc.secondLeg.getStartIndex(), ttc.secondLeg.getEndIndex());
            for (int i = 0; i < data1.size(); i++) {
                View viewRow1 = getLayoutInflater().inflate((MainActivity.appInverted) ? R.layout.track_details_stop_item : R.layout.track_details_stop_item_dark, null, false);
                String[] timeNameArray = data1.get(i);
                TextView stopNameT = (TextView) viewRow1.findViewById(R.id.tdsi_tv_time_direction);
                setSpannedStopText(stopNameT, timeNameArray[0], UtilsCommon.formatName(timeNameArray[1]));
                stopsLayout2.addView(viewRow1, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }

            String thirdFrom = UtilsCommon.formatName(ttc.thirdLeg.from.getName());
            endStopName = UtilsCommon.formatName(ttc.thirdLeg.to.getName());
            if (stopFinishItem != null) {
                stopFinishItem.setTitle(getString(R.string.menu_label_stop) + " " + endStopName);
            }
            String from2 = UtilsCommon.formatName(ttc.thirdLeg.getLine().directionName);
            String to2 = UtilsCommon.formatName(ttc.thirdLeg.getLine().details);
            line3Name = UtilsCommon.formatName(ttc.thirdLeg.getLine().number);
            if (line3Item != null) {
                line3Item.setTitle(getString(R.string.menu_label_line) + " " + line3Name);
            }
            // These third-leg views are non-null only because setupToolbar ran findThirdStopViews
            // for viewType 2.
            busName3.setText(ttc.thirdLeg.getLine().number);
            directionFrom3.setText(from2 + " " + getString(R.string.symbol_arrow));
            directionTo3.setText(to2);
            timeDirectionFrom3.setText(buildDepartureText(ttc.thirdLeg) + " " + thirdFrom);
            timeDirectionTo3.setText(buildArrivalText(ttc.thirdLeg) + " " + endStopName);
            setBlueSpannedText(timeDirectionFrom3, timeDirectionFrom3.getText() + " ", "");
            setBlueSpannedText(timeDirectionTo3, timeDirectionTo3.getText() + " ", "");

            List<String[]> data2 = ttc.thirdLeg.trip.getStopsBetween(ttc.thirdLeg.getStartIndex(), ttc.thirdLeg.getEndIndex());
            for (int i = 0; i < data2.size(); i++) {
                View viewRow2 = getLayoutInflater().inflate((MainActivity.appInverted) ? R.layout.track_details_stop_item : R.layout.track_details_stop_item_dark, null, false);
                String[] timeNameArray = data2.get(i);
                TextView stopNameT = (TextView) viewRow2.findViewById(R.id.tdsi_tv_time_direction);
                setSpannedStopText(stopNameT, timeNameArray[0], UtilsCommon.formatName(timeNameArray[1]));
                stopsLayout3.addView(viewRow2, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }
        }
    }



    /**
     * Third-leg counterpart of findFirstStopViews, using the ids that end in 3; setupToolbar calls
     * it only for viewType 2.
     */
    public final void findThirdStopViews() {
        stopsLayout3 = (LinearLayout) findViewById(R.id.tdi_ll_stops3);

        busName3 = (TextView) findViewById(R.id.tdi_tv_bus_name3);
        directionFrom3 = (TextView) findViewById(R.id.tdi_tv_direction_from3);
        directionTo3 = (TextView) findViewById(R.id.tdi_tv_direction_to3);
        timeDirectionFrom3 = (TextView) findViewById(R.id.tdi_tv_time_direction_from3);
        timeDirectionTo3 = (TextView) findViewById(R.id.tdi_tv_time_direction_to3);
    }


    /**
     * The "busIdx" extra is the line's position. Timetable tracks use indexOf in filteredLines, which
     * gives -1 if the line is absent. Route tracks use findLinePosition with name and direction.
     * If no branch matches, 0 is sent.
     */
    public final void openBusDetailsFirst() {
        int linia = 0;
        if (isTimetable) {
            if (viewType == 0) {
                DirectTrack dt0 = (DirectTrack) timetable.history.get(position);
                BusLine2 bl = timetable.linesByKey.get(dt0.startLineKey);
                // List.indexOf compares with equals, so the object from linesByKey has to be
                // present in filteredLines; a line filtered out gives -1.
                linia = timetable.filteredLines.indexOf(bl);
            } else if (viewType == 1) {
                DualTrack dt = (DualTrack) timetable.history.get(position);
                BusLine2 bl = timetable.linesByKey.get(dt.startLineKey);
                linia = timetable.filteredLines.indexOf(bl);
            }
        } else {
            if (viewType == 0) {
                SingleChangeTrack sct = (SingleChangeTrack) routeData.pending.get(position);
                linia = routeData.findLinePosition(sct.firstLeg.getLine().lineName, sct.firstLeg.getLine().direction);
            } else if (viewType == 1) {
                OneChangeTrack oct = (OneChangeTrack) routeData.pending.get(position);
                linia = routeData.findLinePosition(oct.firstLeg.getLine().lineName, oct.firstLeg.getLine().direction);
            } else if (viewType == 2) {
                TrackItemTwoChanges ttc = (TrackItemTwoChanges) routeData.pending.get(position);
                linia = routeData.findLinePosition(ttc.firstLeg.getLine().lineName, ttc.firstLeg.getLine().direction);
            }
        }
        Intent intent = new Intent(TrackDetailsActivity.this, BusDetailsActivity.class);
        intent.putExtra("busIdx", linia);
        startActivity(intent);
    }

    /**
     * Opens the second leg's line. In timetable mode the entry is always cast to DualTrack, and
     * onPrepareOptionsMenu shows this item there only when viewType is not 0. In route mode
     * viewType 0 leaves 0, and the item is hidden in that case.
     */
    public final void openBusDetailsSecond() {
        int linia = 0;
        if (isTimetable) {
            DualTrack dt = (DualTrack) timetable.history.get(position);
            BusLine2 bl = timetable.linesByKey.get(dt.endLineKey);
            linia = timetable.filteredLines.indexOf(bl);
        } else {
            if (viewType == 1) {
                OneChangeTrack oct = (OneChangeTrack) routeData.pending.get(position);
                linia = routeData.findLinePosition(oct.secondLeg.getLine().lineName, oct.secondLeg.getLine().direction);
            } else if (viewType == 2) {
                TrackItemTwoChanges ttc = (TrackItemTwoChanges) routeData.pending.get(position);
                linia = routeData.findLinePosition(ttc.secondLeg.getLine().lineName, ttc.secondLeg.getLine().direction);
            }
        }
        Intent intent = new Intent(TrackDetailsActivity.this, BusDetailsActivity.class);
        intent.putExtra("busIdx", linia);
        startActivity(intent);
    }

    /**
     * Third-leg line. Only route mode with viewType 2 makes this item visible, which is when
     * pending holds a TrackItemTwoChanges at position.
     */
    public final void openBusDetailsThird() {
        TrackItemTwoChanges ttc = (TrackItemTwoChanges) routeData.pending.get(position);
        int linia = routeData.findLinePosition(ttc.thirdLeg.getLine().lineName, ttc.thirdLeg.getLine().direction);

        Intent intent = new Intent(TrackDetailsActivity.this, BusDetailsActivity.class);
        intent.putExtra("busIdx", linia);
        startActivity(intent);
    }

    /**
     * Sends getShareText through a chooser. It reads routeData, which is set only in route mode,
     * and the share item is hidden in timetable mode.
     */
    public final void shareRoute() {
        String route = routeData.pending.get(position).getShareText();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, route);
        startActivity(Intent.createChooser(intent, getString(R.string.label_chooser_share_route)));
    }

    /**
     * Route mode hands the route to MyMapActivity2 through its static currentRoute field, which
     * must be set before that activity starts. The map opens only if MainActivity's
     * checkGpsStops(true) returns true.
     */
    public final void showOnMap() {
        if (routeData != null) {
            MyMapActivity2.currentRoute = routeData.pending.get(position);
            if (MainActivity.getInstance().checkGpsStops(true)) {
                startActivity(new Intent(this, MyMapActivity2.class));
            }
        } else {
            // Timetable mode lets the history entry show itself on the map. position + 1 gives a
            // number counted from 1, so position 0 shows as 1, and a DualTrack also gets a label
            // of both leg names in the form "(start + end)". Any entry that is not a DirectTrack
            // is cast to DualTrack.
            HistoryEntry he = timetable.history.get(position);
            if (he instanceof DirectTrack) {
                DirectTrack dt = (DirectTrack) he;
                dt.showRoute(position + 1);
            } else {
                DualTrack dt = (DualTrack) he;
                dt.showRoute(position + 1, "(" + dt.getStartName(timetable) + " + " + dt.getEndName(timetable) + ")");
            }
        }
    }

    /**
     * In timetable mode the change stop becomes the only selected stop in MainActivity (the
     * selection is cleared first) before the stop screen opens. In route mode the stop number is
     * found by the name of the first leg's end point. getTr2Model() is the object onCreate stored in
     * routeData. With viewType 0 this would send 0, but the item is hidden then.
     */
    public final void openStopLinesChange1() {
        int stopNr = 0;
        if (isTimetable) {
            DualTrack dt = (DualTrack) timetable.history.get(position);

            // The stop is marked in MainActivity's stop list before StopLinesActivity opens, and
            // the same index, dt.getStopIndex, is sent as stopNr.
            MainActivity.getInstance().getStopList().resetSearch();
            MainActivity.getInstance().getStopList().expandAndScrollToPos(dt.getStopIndex()); //zapisz ze tego chcesz sie przelaczyc
            stopNr = dt.getStopIndex();

            Intent intent = new Intent(TrackDetailsActivity.this, StopLinesActivity.class);
            intent.putExtra("stopNr", stopNr);
            startActivity(intent);
        } else {
            TrackBase trackBase = JaltevikApp.getTr2Model().pending.get(position);
            if (viewType == 1) {
                OneChangeTrack oct = (OneChangeTrack) trackBase;

                // findStopNr looks the stop up by its raw, unformatted name with the flag true,
                // and the number it returns is sent as the extra.
                stopNr = SettingsLauncher.findStopNr(oct.firstLeg.to.getName(), true);
            } else if (viewType == 2) {
                TrackItemTwoChanges ttc = (TrackItemTwoChanges) trackBase;

                stopNr = SettingsLauncher.findStopNr(ttc.firstLeg.to.getName(), true);
            }
            Intent intent = new Intent(TrackDetailsActivity.this, StopLinesActivity.class);
            intent.putExtra("stopNr", stopNr);
            startActivity(intent);
        }
    }

    /**
     * Reachable only in route mode with viewType 2, the one case where the second change-stop item
     * is shown; the stop is the second leg's end.
     */
    public final void openStopLinesChange2() {
        TrackItemTwoChanges ttc = (TrackItemTwoChanges) JaltevikApp.getTr2Model().pending.get(position);
        int stopNr = SettingsLauncher.findStopNr(ttc.secondLeg.to.getName(), true);
        Intent intent = new Intent(TrackDetailsActivity.this, StopLinesActivity.class);
        intent.putExtra("stopNr", stopNr);
        startActivity(intent);
    }

    /**
     * Timetable mode reads endIndex from HistoryEntry directly, so it covers DirectTrack and
     * DualTrack without a cast.
     */
    public final void openStopLinesFinish() {
        int stopNr = 0;
        if (isTimetable) {
            HistoryEntry track = timetable.history.get(position);

            MainActivity.getInstance().getStopList().resetSearch();
            MainActivity.getInstance().getStopList().expandAndScrollToPos(track.endIndex); //zapisz ze tego chcesz sie przelaczyc
            stopNr = track.endIndex;

            Intent intent = new Intent(TrackDetailsActivity.this, StopLinesActivity.class);
            intent.putExtra("stopNr", stopNr);
            startActivity(intent);
        } else {
            // getTr2Model() is the same object onCreate stored in routeData for route mode.
            TrackBase trackbase = JaltevikApp.getTr2Model().pending.get(position);
            // The finish stop is the to of the last leg: firstLeg for viewType 0, secondLeg for 1
            // and thirdLeg for 2.
            if (viewType == 0) {
                SingleChangeTrack sct = (SingleChangeTrack) trackbase;
                stopNr = SettingsLauncher.findStopNr(sct.firstLeg.to.getName(), true);
            } else if (viewType == 1) {
                OneChangeTrack oct = (OneChangeTrack) trackbase;
                stopNr = SettingsLauncher.findStopNr(oct.secondLeg.to.getName(), true);
            } else if (viewType == 2) {
                TrackItemTwoChanges ttc = (TrackItemTwoChanges) trackbase;
                stopNr = SettingsLauncher.findStopNr(ttc.thirdLeg.to.getName(), true);
            }
            Intent intent = new Intent(TrackDetailsActivity.this, StopLinesActivity.class);
            intent.putExtra("stopNr", stopNr);
            startActivity(intent);
        }
    }

    /**
     * Start counterpart of openStopLinesFinish: timetable mode uses startIndex, and route mode
     * always uses the first leg's from for every viewType.
     */
    public final void openStopLinesStart() {
        int stopNr = 0;
        if (isTimetable) {
            HistoryEntry track = timetable.history.get(position);

            MainActivity.getInstance().getStopList().resetSearch();
            MainActivity.getInstance().getStopList().expandAndScrollToPos(track.startIndex); //zapisz ze tego chcesz sie przelaczyc
            stopNr = track.startIndex;

            Intent intent = new Intent(TrackDetailsActivity.this, StopLinesActivity.class);
            intent.putExtra("stopNr", stopNr);
            startActivity(intent);
        } else {
            TrackBase trackbase = JaltevikApp.getTr2Model().pending.get(position);
            if (viewType == 0) {
                SingleChangeTrack sct = (SingleChangeTrack) trackbase;
                stopNr = SettingsLauncher.findStopNr(sct.firstLeg.from.getName(), true);
            } else if (viewType == 1) {
                OneChangeTrack oct = (OneChangeTrack) trackbase;
                stopNr = SettingsLauncher.findStopNr(oct.firstLeg.from.getName(), true);
            } else if (viewType == 2) {
                TrackItemTwoChanges ttc = (TrackItemTwoChanges) trackbase;
                stopNr = SettingsLauncher.findStopNr(ttc.firstLeg.from.getName(), true);
            }
            Intent intent = new Intent(TrackDetailsActivity.this, StopLinesActivity.class);
            intent.putExtra("stopNr", stopNr);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);

        Bundle extras = getIntent().getExtras();
        // track_position falls back to 0 when the bundle lacks it.
        position = extras.getInt("track_position", 0);

        // With no city model nothing is loaded: no layout and no views, and isTimetable stays
        // true.
        if (JaltevikApp.getCityModel() != null) {
            // A FavoritesListModel city model means route mode. The data then comes from
            // getTr2Model, which the stop handlers also read through JaltevikApp.
            if (JaltevikApp.getCityModel() instanceof FavoritesListModel) {
                routeData = JaltevikApp.getTr2Model();
                isTimetable = false;
                viewType = routeData.getFavoriteSource().getItemViewType(position);
                if (viewType == 0) {
                    setContentView((MainActivity.appInverted) ? R.layout.track_details_0_changes : R.layout.track_details_0_changes_dark);
                } else if (viewType == 1) {
                    setContentView((MainActivity.appInverted) ? R.layout.track_details_1_change : R.layout.track_details_1_change_dark);
                } else if (viewType == 2) {
                    setContentView((MainActivity.appInverted) ? R.layout.track_details_2_changes : R.layout.track_details_2_changes_dark);
                }
                // The order matters: views exist only after setContentView, setupToolbar finds the
                // fields, and only then does binding write into them.
                setupToolbar();
                bindRouteTrack();
            } else {
                isTimetable = true;
                timetable = JaltevikApp.getTransitDataModel();
                // Timetable mode has layouts only for viewType 0 and 1.
                viewType = timetable.getTimetableProvider().getItemViewType(position);
                if (viewType == 0) {
                    setContentView((MainActivity.appInverted) ? R.layout.track_details_0_changes : R.layout.track_details_0_changes_dark);
                } else if (viewType == 1) {
                    setContentView((MainActivity.appInverted) ? R.layout.track_details_1_change : R.layout.track_details_1_change_dark);
                }
                setupToolbar();
                bindTimetableTrack();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_track_details, menu);
        // Returning true shows the menu; titles and visibility are filled in later by
        // onPrepareOptionsMenu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The handlers cast the track to the type that the item's visibility implies, so they rely
        // on onPrepareOptionsMenu having hidden the items that do not fit the mode and viewType.
        switch (id) {
            case R.id.action_copy:
                copyRoute();
                break;
            case R.id.action_share:
                shareRoute();
                break;
            case R.id.action_show_on_map:
                showOnMap();
                break;
            case R.id.action_line_1:
                openBusDetailsFirst();
                break;
            case R.id.action_line_2:
                openBusDetailsSecond();
                break;
            case R.id.action_line_3:
                openBusDetailsThird();
                break;
            case R.id.action_favorite:
                toggleFavorite();
                break;
            case R.id.action_stop_start:
                openStopLinesStart();
                break;
            case R.id.action_stop_change_1:
                openStopLinesChange1();
                break;
            case R.id.action_stop_change_2:
                openStopLinesChange2();
                break;
            case R.id.action_stop_finish:
                openStopLinesFinish();
                break;
            // The Up button closes the screen; every item, handled or not, still goes to the
            // superclass, whose result is returned.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate has bound the track, so the name fields are filled. It looks up the
     * items, keeps them in fields for toggleFavorite and the bind methods, and sets their titles
     * from the stored names.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean canSave;

        favoriteItem = menu.findItem(R.id.action_favorite);

        stopStartItem = menu.findItem(R.id.action_stop_start);
        stopFinishItem = menu.findItem(R.id.action_stop_finish);

        line1Item = menu.findItem(R.id.action_line_1);

        stopStartItem.setTitle(getString(R.string.menu_label_stop) + " " + startStopName);

        stopFinishItem.setTitle(getString(R.string.menu_label_stop) + " " + endStopName);

        line1Item.setTitle(getString(R.string.menu_label_line) + " " + line1Name);

        if (isTimetable) {
            menu.findItem(R.id.action_copy).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);

            stopChange1Item = menu.findItem(R.id.action_stop_change_1);
            line2Item = menu.findItem(R.id.action_line_2);

            menu.findItem(R.id.action_stop_change_2).setVisible(false);
            menu.findItem(R.id.action_line_2).setVisible(false);
            menu.findItem(R.id.action_line_3).setVisible(false);

            canSave = canSaveFavorite();
            if (canSave) {
                // ustawiamy odpowiednia ikone ulubionych
                if (isFavoriteSaved()) {
                    favoriteItem.setIcon(R.drawable.ic_menu_ulubione_white_full);
                } else {
                    favoriteItem.setIcon(R.drawable.ic_menu_ulubione_white);
                }
            } else {
                // chowamy item od ulubionych
                favoriteItem.setVisible(false);
            }


            if (viewType == 0) {
                stopChange1Item.setVisible(false);

            } else {
                stopChange1Item.setVisible(true);
                stopChange1Item.setTitle(getString(R.string.menu_label_stop) + " " + stopChange1Name);
                line2Item.setVisible(true);
                line2Item.setTitle(getString(R.string.menu_label_line) + " " + line2Name);
            }

        } else {
            // Route mode checks the favourite with the V2 kind rules and the favtrasyv2 table.
            canSave = canSaveFavoriteV2();
            if (canSave) {
                // ustawiamy odpowiednia ikone ulubionych
                if (isFavoriteSavedV2()) {
                    favoriteItem.setIcon(R.drawable.ic_menu_ulubione_white_full);
                } else {
                    favoriteItem.setIcon(R.drawable.ic_menu_ulubione_white);
                }
            } else {
                // chowamy item od ulubionych
                favoriteItem.setVisible(false);
            }

            stopChange1Item = menu.findItem(R.id.action_stop_change_1);
            stopChange2Item = menu.findItem(R.id.action_stop_change_2);

            // Titles are set on every item, even where no name was assigned for this viewType; the
            // visibility rules below hide those items.
            stopChange1Item.setTitle(getString(R.string.menu_label_stop) + " " + stopChange1Name);
            stopChange2Item.setTitle(getString(R.string.menu_label_stop) + " " + stopChange2Name);

            line2Item = menu.findItem(R.id.action_line_2);
            line3Item = menu.findItem(R.id.action_line_3);

            line2Item.setTitle(getString(R.string.menu_label_line) + " " + line2Name);
            line3Item.setTitle(getString(R.string.menu_label_line) + " " + line3Name);

            if (viewType == 0) { // przesiadek = 0
                stopChange1Item.setVisible(false);
                stopChange2Item.setVisible(false);
                line2Item.setVisible(false);
                line3Item.setVisible(false);
            } else if (viewType == 1) { // przesiadek = 1
                stopChange1Item.setVisible(true);
                stopChange2Item.setVisible(false);
                line2Item.setVisible(true);
                line3Item.setVisible(false);
            } else if (viewType == 2) {
                stopChange1Item.setVisible(true);
                stopChange2Item.setVisible(true);
                line2Item.setVisible(true);
                line3Item.setVisible(true);
            }
        }
        return true;
    }

    /**
     * Saves the current search endpoints as a favourite, or deletes them if already saved, then
     * switches the icon. The saved check runs before the write and decides which statement is
     * executed.
     */
    public final void toggleFavorite() {

        if (isTimetable) {
            if (!canSaveFavorite()) {
                Toast.makeText(TrackDetailsActivity.this, R.string.toast_place_on_map_can_not_add_to_favorites, Toast.LENGTH_SHORT).show();
                return;
            }
            // Bind values in the order both statements expect: city id, start kind name, start
            // name, end kind name, end name. The kinds are stored by enum name, while
            // canSaveFavorite compares them by ordinal.
            String[] params = new String[]{
                    String.valueOf(MainActivity.getCityId()),
                    TrackFavEntry.RodzajMiejsca.values()[JaltevikApp.getTrackStartKind()].name(),
                    JaltevikApp.getTrackStartName(),
                    TrackFavEntry.RodzajMiejsca.values()[JaltevikApp.getTrackEndKind()].name(),
                    JaltevikApp.getTrackEndName()
            };
            String deleteSql = " DELETE FROM favtrasy WHERE id_miasto = ? AND rodzajskad = ? AND skad = ? AND rodzajdokad = ? AND dokad = ?";
            String insertSql = " INSERT INTO favtrasy (id_miasto, rodzajskad, skad, rodzajdokad, dokad) VALUES (?,?,?,?,?)";
            if (isFavoriteSaved()) {
                TransportDatabase.getInstance(getApplicationContext()).execute(deleteSql, params);
                favoriteItem.setIcon(R.drawable.ic_menu_ulubione_white);
            } else {
                TransportDatabase.getInstance(getApplicationContext()).execute(insertSql, params);
                favoriteItem.setIcon(R.drawable.ic_menu_ulubione_white_full);
            }
            JaltevikApp.logMessage("addinFav");
            // After the write, both the timetable model and MainActivity's favourites are
            // refreshed.
            timetable.refreshAll();
            MainActivity.getInstance().onFavoritesChanged();
        } else {
            // Route mode rejects address and map-place endpoints with a toast before touching the
            // database; any other kind goes on to the toggle.
            if ((JaltevikApp.getTrackStartKind() == TrackFavEntry2.Rodzaje.RODZAJADRES.ordinal())
                    || (JaltevikApp.getTrackEndKind() == TrackFavEntry2.Rodzaje.RODZAJADRES.ordinal())) {
                Toast.makeText(TrackDetailsActivity.this, R.string.toast_can_not_add_addres_in_this_version, Toast.LENGTH_SHORT).show();
                return;
            }
            if ((JaltevikApp.getTrackStartKind() == TrackFavEntry2.Rodzaje.RODZAJMIEJSCE.ordinal())
                    || (JaltevikApp.getTrackEndKind() == TrackFavEntry2.Rodzaje.RODZAJMIEJSCE.ordinal())) {
                Toast.makeText(TrackDetailsActivity.this, R.string.toast_can_not_add_map_place_in_this_version, Toast.LENGTH_SHORT).show();
                return;
            }

            String deleteSql = "DELETE FROM favtrasyv2 WHERE id_miasto=? AND rodzajskad=? AND skad=? AND rodzajdokad=? AND dokad=?";
            // Has no column list, so the values land in the table's column order. The
            // getTrackFavoriteArgs array must fit both that order and the order of the DELETE's WHERE
            // clause.
            String insertSql = "INSERT INTO favtrasyv2 VALUES (?, ?, ?, ?, ?)";


            // Same toggle as in the timetable branch, but on favtrasyv2, with getTrackFavoriteArgs
            // used for both the check and the write.
            if (isFavoriteSavedV2()) {
                JaltevikApp.getDatabase().execute(deleteSql, JaltevikApp.getTrackFavoriteArgs());
                favoriteItem.setIcon(R.drawable.ic_menu_ulubione_white);
            } else {
                JaltevikApp.getDatabase().execute(insertSql, JaltevikApp.getTrackFavoriteArgs());
                favoriteItem.setIcon(R.drawable.ic_menu_ulubione_white_full);
            }

            // Only the city model is refreshed here; MainActivity is not notified as it is in the
            // timetable branch.
            JaltevikApp.getCityModel().refreshAll();
        }
    }

    /**
     * Copies getShareText to the clipboard through the android.text.ClipboardManager obtained from
     * MainActivity's instance, and shows the toast before copying. Like shareRoute it needs
     * routeData, and the copy item is hidden in timetable mode.
     */
    public final void copyRoute() {
        String route = routeData.pending.get(position).getShareText();
        Toast.makeText(TrackDetailsActivity.this, R.string.toast_copied, Toast.LENGTH_SHORT).show();
        ClipboardManager clipboard = (ClipboardManager)
                MainActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(route);
    }

}
