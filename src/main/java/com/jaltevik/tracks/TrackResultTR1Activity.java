/*
 * Runs a trip search on the shared TransitDataModel and lists the trips it finds. onCreate builds
 * a TrackSearchRequest from intent extras and preferences, registers this activity as the model's
 * listener and starts the search. When the model calls back, the progress spinner closes and
 * TrackListAdapter re-reads the model's history. Each row is filled by fillDirectRow or
 * fillChangeRow, chosen by the provider's view type. onPause hands the listener back to
 * MainActivity and cancels a running search, which onResume restarts; tapping a row opens
 * TrackDetailsActivity with that row's position.
 */
package com.jaltevik.tracks;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.AppCallbacks;
import com.jaltevik.DirectTrack;
import com.jaltevik.DualTrack;
import com.jaltevik.NoChangeRowHolder;
import com.jaltevik.OneChangeRowHolder;
import com.jaltevik.R;
import com.jaltevik.ThemeHelper;
import com.jaltevik.TrackSearchRequest;
import com.jaltevik.TransitDataModel;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

public class TrackResultTR1Activity extends AppCompatActivity implements AppCallbacks {
    public ListView listView;
    public TrackListAdapter adapter;
    /**
     * Shared model taken from JaltevikApp; the adapter reads its history live and keeps no copy of
     * the results.
     */
    public TransitDataModel searcher;
    /**
     * Created in showSearchProgress and dismissed by onRefreshRequested or onDestroy.
     */
    public ProgressDialog progressDialog;
    /**
     * Kept so that onResume can run the same search again after onPause has cancelled it.
     */
    public TrackSearchRequest request;
    /** Set when onPause cancelled a search still running, for onResume to start it again. */
    public boolean searchCut;

    /**
     * Database callbacks are not used on this screen: execSql does nothing and rawQuery returns
     * null.
     */
    @Override public void execSql(String s, String[] args) {}
    @Override public Cursor rawQuery(String sql, String[] args) { return null; }

    // Colours the first part (without its trailing space) and the second part differently.
    public final void applyTwoColorText(TextView tv, String first, String second) {
        // The split is the last index of first, which callers fill with a time plus a space. With
        // "12:05 " (length 6) it is 5, so the first span covers "12:05" (0..5), the space at index
        // 5 stays uncoloured and the second span runs from 6 to the end. first must therefore hold
        // at least one character.
        int splitPosition = first.length() - 1;
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(first + second);
        spannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.material_darek_glowny1_blekitny)),
                0, splitPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second colour follows the app's inverted-theme flag, so it stays readable on either
        // background.
        spannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(MainActivity.appInverted ? R.color.material_darek_glowny2_czarny : R.color.white)),
                splitPosition + 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannable);
    }

    /**
     * Called only for rows of view type 0, so the cast depends on the provider's view type
     * agreeing with the kind of entry stored in history at that index. Stop names come from
     * startIndex and endIndex, and both line texts from startLineKey. The description is followed
     * by an arrow and the route goes in the second field.
     */
    public final void fillDirectRow(NoChangeRowHolder holder, int index) {
        DirectTrack track = (DirectTrack) searcher.history.get(index);
        String startStop = UtilsCommon.formatName(searcher.stops.get(track.startIndex).name);
        String endStop = UtilsCommon.formatName(searcher.stops.get(track.endIndex).name);
        String line = UtilsCommon.formatName(searcher.linesByKey.get(track.startLineKey).description);
        String direction = UtilsCommon.formatName(searcher.linesByKey.get(track.startLineKey).route);
        holder.departureTime.setText(track.getDepartureText());
        holder.arrivalTime.setText(track.getArrivalText());
        holder.busName.setText(track.getStartName(searcher));
        holder.directionFrom.setText(line + " " + getString(R.string.symbol_arrow));
        holder.directionTo.setText(direction);
        applyTwoColorText(holder.timeDirectionFrom, track.getStartTime() + " ", startStop);
        applyTwoColorText(holder.timeDirectionTo, track.getEndTime() + " ", endStop);
    }

    /**
     * Fills a two-leg row. The first leg runs from startIndex to the transfer stop getStopIndex()
     * on startLineKey, timed by getStartTime and getTimeAText. The second leg runs from the
     * transfer stop to endIndex on endLineKey, timed by getTimeBText and getEndTime.
     */
    public final void fillChangeRow(OneChangeRowHolder holder, int index) {
        DualTrack track = (DualTrack) searcher.history.get(index);
        String startStop = UtilsCommon.formatName(searcher.stops.get(track.startIndex).name);
        String midStop = UtilsCommon.formatName(searcher.stops.get(track.getStopIndex()).name);
        String line1 = UtilsCommon.formatName(searcher.linesByKey.get(track.startLineKey).description);
        String dir1 = UtilsCommon.formatName(searcher.linesByKey.get(track.startLineKey).route);
        holder.departureTime.setText(track.getDepartureText());
        holder.arrivalTime.setText(track.getArrivalText());
        holder.busName.setText(track.getStartName(searcher));
        holder.directionFrom.setText(line1 + " " + getString(R.string.symbol_arrow));
        holder.directionTo.setText(dir1);
        applyTwoColorText(holder.timeDirectionFrom, track.getStartTime() + " ", startStop);
        applyTwoColorText(holder.timeDirectionTo, track.getTimeAText() + " ", midStop);

        // Looks up the same transfer stop name as midStop for the second leg's start.
        String midStop2 = UtilsCommon.formatName(searcher.stops.get(track.getStopIndex()).name);
        String endStop = UtilsCommon.formatName(searcher.stops.get(track.endIndex).name);
        String line2 = UtilsCommon.formatName(searcher.linesByKey.get(track.endLineKey).description);
        String dir2 = UtilsCommon.formatName(searcher.linesByKey.get(track.endLineKey).route);
        holder.busName2.setText(track.getEndName(searcher));
        holder.directionFrom2.setText(line2 + " " + getString(R.string.symbol_arrow));
        holder.directionTo2.setText(dir2);
        applyTwoColorText(holder.timeDirectionFrom2, track.getTimeBText() + " ", midStop2);
        applyTwoColorText(holder.timeDirectionTo2, track.getEndTime() + " ", endStop);
    }

    /**
     * The dialog is cancelable, so back can hide the spinner, but nothing here ties that to
     * stopping the search. Attaching the adapter here shows the history, which onCreate has just
     * cleared, so the list starts empty.
     */
    public final void showSearchProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_searching_tracks));
        progressDialog.setCancelable(true);
        progressDialog.show();
        listView.setAdapter(adapter);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is picked by the inverted-theme flag before the theme helper runs.
        setContentView(MainActivity.appInverted ? R.layout.track_result : R.layout.track_result_dark);
        ThemeHelper.applyTheme(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.track_result);
        listView = (ListView) findViewById(R.id.tr_lv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TrackResultTR1Activity.this, TrackDetailsActivity.class);
                intent.putExtra("track_position", position);
                startActivity(intent);
            }
        });
        searcher = JaltevikApp.getTransitDataModel();
        adapter = new TrackListAdapter();
        // Clears results left in the shared model by an earlier search before the empty list is
        // shown.
        searcher.clearHistory();
        showSearchProgress();
        // Register before executeTask so results from this search reach onRefreshRequested here.
        searcher.listener = this;
        // Parallel arrays of start and destination stop indices, together with the minute arrays
        // read next.
        int[] skadIds = getIntent().getIntArrayExtra("track_skad_indeksy");
        int[] dokadIds = getIntent().getIntArrayExtra("track_dokad_indeksy");
        int[] skadTimes = getIntent().getIntArrayExtra("track_skad_minuty");
        int[] dokadTimes = getIntent().getIntArrayExtra("track_dokad_minuty");
        boolean useChanges = getIntent().getBooleanExtra("track_z_przesiadkami", true);
        MainActivity main = MainActivity.getInstance();
        // Transfer times are stored as preference strings and parsed here, with defaults of 2 and
        // 120. A non-numeric value would make parseInt throw.
        int changeTime = Integer.parseInt(main.prefs.getString(getString(R.string.prefs_czasprzesiadki), "2"));
        int maxChangeTime = Integer.parseInt(main.prefs.getString(getString(R.string.prefs_maxczasprzesiadki), "120"));
        // Without the extra, the store's current time (minutes of the day) is used.
        int minute = getIntent().getIntExtra("track_options_second", JaltevikApp.getTransitDataModel().getMinute());
        // The day type is stored as an ordinal, defaulting to 0. A value outside DNI.values()
        // would throw.
        ConstJ.DNI dayType = ConstJ.DNI.values()[getIntent().getIntExtra("track_options_day", 0)];
        request = new TrackSearchRequest(skadIds, dokadIds, skadTimes, dokadTimes,
                useChanges, JaltevikApp.getTransitDataModel(), minute, dayType, MainActivity.getCityId(), changeTime, maxChangeTime);
        searcher.executeTask(request);
        // Records the searched start and end stops in JaltevikApp after the search has been
        // started.
        JaltevikApp.setTrackStartStops(skadIds);
        JaltevikApp.setTrackEndStops(dokadIds);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps it from outliving the activity's window.
        if (progressDialog != null) progressDialog.dismiss();
        // Empties the shared history so the results do not stay in the model after this screen is
        // gone.
        searcher.clearHistory();
    }

    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow simply closes this screen.
        if (menuItem.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Redraws the list as the model's history changes, for example while results arrive.
     */
    @Override public void onHistoryChanged() { if (adapter != null) adapter.notifyDataSetChanged(); }

    /**
     * Only onHistoryChanged and onRefreshRequested update this screen. The other callbacks do
     * nothing.
     */
    @Override public void onFavoritesChanged() {}
    @Override public void onLinesChanged() {}
    @Override public void onStopsChanged() {}
    @Override public void onProgress(int progress) {}
    @Override public void deleteCityFile(int cityId) {}
    @Override public void onDbVersionChanged(int cityId) {}
    @Override public void openMap(AppCallbacks.Callback callback) {}
    @Override public void log(String msg) {}

    @Override public void onRefreshRequested() {
        // The spinner may already be gone if the user cancelled it, hence the isShowing check.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (adapter == null) {
            Toast.makeText(this, R.string.toast_tracks_not_found, Toast.LENGTH_SHORT).show();
        } else {
            adapter.notifyDataSetChanged();
            // An empty history after refreshing means no trip was found, so a toast is shown.
            if (adapter.getCount() == 0) Toast.makeText(this, R.string.toast_tracks_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onPause() {
        super.onPause();
        // Callbacks go back to MainActivity and a search still running is cancelled. onResume
        // re-registers and starts it again.
        searcher.listener = MainActivity.getInstance();
        // True only when a task exists and has not finished. cancelTask is still called in every
        // case.
        searchCut = searcher.task != null && searcher.task.getStatus() != AsyncTask.Status.FINISHED;
        searcher.cancelTask();
    }

    @Override public void onResume() {
        super.onResume();
        // Takes the callbacks back from MainActivity on every resume, including the first one,
        // when searchCut is still false.
        searcher.listener = this;
        if (searchCut) {
            searchCut = false;
            // Drops partial results of the cancelled search so that the rerun does not add to
            // them.
            searcher.clearHistory();
            searcher.executeTask(request);
        }
    }

    @Override public void onCoordinatesLoadError() {}

    /**
     * Every count, item and view type comes straight from the searcher at call time, so
     * notifyDataSetChanged is enough to show new results.
     */
    public class TrackListAdapter extends BaseAdapter {
        @Override public int getCount() { return getSearcher(TrackResultTR1Activity.this).getHistorySize(); }
        @Override public Object getItem(int position) {
            return getSearcher(TrackResultTR1Activity.this).getTimetableProvider().getItem(position);
        }
        @Override public long getItemId(int position) { return position; }
        /**
         * Type 0 is a direct trip and any other value is a trip with one change. Declaring two
         * types makes ListView pass back a convertView of the same type, so the tag cast in
         * getView matches.
         */
        @Override public int getViewTypeCount() { return 2; }

        @Override public int getItemViewType(int position) {
            return getSearcher(TrackResultTR1Activity.this).getTimetableProvider().getItemViewType(position);
        }

        /**
         * convertView is inflated once per recycled row, and its holder is stored as the tag so
         * later calls skip findViewById.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                NoChangeRowHolder holder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            MainActivity.appInverted ? R.layout.track_result_item_0_changes
                                    : R.layout.track_result_item_0_changes_dark,
                            parent, false);
                    holder = new NoChangeRowHolder(
                            (TextView) convertView.findViewById(R.id.tri_departure_time),
                            (TextView) convertView.findViewById(R.id.tri_arrival_time),
                            (TextView) convertView.findViewById(R.id.tri_tv_bus_name),
                            (TextView) convertView.findViewById(R.id.tri_tv_direction_from),
                            (TextView) convertView.findViewById(R.id.tri_tv_direction_to),
                            (TextView) convertView.findViewById(R.id.tri_tv_time_direction_from),
                            (TextView) convertView.findViewById(R.id.tri_tv_time_direction_to));
                    convertView.setTag(holder);
                } else {
                    holder = (NoChangeRowHolder) convertView.getTag();
                }
                // Binding goes through the static helper, which calls fillDirectRow on this
                // activity.
                bindDirectRow(TrackResultTR1Activity.this, holder, position);
                return convertView;
            } else {
                OneChangeRowHolder holder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            MainActivity.appInverted ? R.layout.track_result_item_1_change
                                    : R.layout.track_result_item_1_change_dark,
                            parent, false);
                    // No casts are needed here because the generic findViewById infers the
                    // holder's parameter types.
                    holder = new OneChangeRowHolder(
                            convertView.findViewById(R.id.tri_departure_time),
                            convertView.findViewById(R.id.tri_arrival_time),
                            convertView.findViewById(R.id.tri_tv_bus_name),
                            convertView.findViewById(R.id.tri_tv_direction_from),
                            convertView.findViewById(R.id.tri_tv_direction_to),
                            convertView.findViewById(R.id.tri_tv_time_direction_from),
                            convertView.findViewById(R.id.tri_tv_time_direction_to),
                            convertView.findViewById(R.id.tri_tv_bus_name2),
                            convertView.findViewById(R.id.tri_tv_direction_from2),
                            convertView.findViewById(R.id.tri_tv_direction_to2),
                            convertView.findViewById(R.id.tri_tv_time_direction_from2),
                            convertView.findViewById(R.id.tri_tv_time_direction_to2));
                    convertView.setTag(holder);
                } else {
                    holder = (OneChangeRowHolder) convertView.getTag();
                }
                // Binding goes through the static helper, which calls fillChangeRow on this
                // activity.
                bindChangeRow(TrackResultTR1Activity.this, holder, position);
                return convertView;
            }
        }
    }

    /**
     * Forwards to the instance method and adds no logic of its own.
     */
    public static void bindChangeRow(TrackResultTR1Activity activity, OneChangeRowHolder holder, int index) {
        activity.fillChangeRow(holder, index);
    }

    /**
     * Returns the activity's current searcher field, which is set in onCreate.
     */
    public static TransitDataModel getSearcher(TrackResultTR1Activity activity) {
        return activity.searcher;
    }

    /**
     * Forwards to fillDirectRow and adds no logic of its own.
     */
    public static void bindDirectRow(TrackResultTR1Activity activity, NoChangeRowHolder holder, int index) {
        activity.fillDirectRow(holder, index);
    }
}
