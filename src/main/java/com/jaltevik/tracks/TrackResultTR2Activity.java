/*
 * Runs a route search between the app's stored start and end points and lists the routes it finds.
 * onCreate reads the search options from the intent and from preferences and builds a TrackQuery.
 * It hands that query to the shared model from JaltevikApp.getTr2Model(), which calls back through
 * AppCallbacks. onRefreshRequested and onHistoryChanged refresh the list, and the other callbacks
 * do nothing. The adapter gets the row count and view type from the model and binds each row from
 * the model's pending list, using one of three layouts for routes with one, two or three legs. The
 * model is pointed at this activity in onCreate and onResume, and at MainActivity in onPause.
 */
package com.jaltevik.tracks;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.AppCallbacks;
import com.jaltevik.DepartureBoard;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.NoChangeRowHolder;
import com.jaltevik.OneChangeRowHolder;
import com.jaltevik.OneChangeTrack;
import com.jaltevik.R;
import com.jaltevik.SingleChangeTrack;
import com.jaltevik.ThemeHelper;
import com.jaltevik.TrackItemTwoChanges;
import com.jaltevik.TrackQuery;
import com.jaltevik.TrackSegment;
import com.jaltevik.JaltevikApp;
import com.jaltevik.TwoChangesRowHolder;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

/**
 * The activity is the AppCallbacks target the model reports to, but only onRefreshRequested and
 * onHistoryChanged have bodies; every other callback is empty and rawQuery returns null.
 */
public class TrackResultTR2Activity extends AppCompatActivity implements AppCallbacks {

    /**
     * Shared model taken from JaltevikApp rather than created here, so its state outlives this
     * activity; onCreate and onDestroy both call clearHistory on it.
     */
    public FavoritesListModel presenter;

    public ListView listView;

    /**
     * Created in onCreate just before showList; the null checks in onRefreshRequested and
     * onHistoryChanged cover a callback arriving while it is still unset.
     */
    public TracksAdapter adapter;
    /**
     * Made visible in onCreate and in every showList call; the only place that hides it is
     * onRefreshRequested.
     */
    public ProgressBar progressBar;
    /** Set when onPause cancelled a load still running, for onResume to start it again. */
    public boolean searchCut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity.appInverted picks the light or dark screen layout, and the adapter checks
        // the same flag for its row layouts, so screen and rows stay in one theme.
        setContentView(MainActivity.appInverted ? R.layout.track_result : R.layout.track_result_dark);
        ThemeHelper.applyTheme(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here and the calls do not fail on null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle(R.string.track_result);

        // The spinner is a child of the toolbar, so it is looked up on the toolbar view.
        progressBar = (ProgressBar) toolbar.findViewById(R.id.app_bar_progressbar);
        progressBar.setVisibility(View.VISIBLE);

        listView = (ListView) findViewById(R.id.tr_lv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped row's position goes into the intent; no route object is passed.
                Intent intent = new Intent(TrackResultTR2Activity.this, TrackDetailsActivity.class);
                intent.putExtra("track_position", position);
                startActivity(intent);
            }
        });




        presenter = JaltevikApp.getTr2Model();
        // Clears whatever the shared model still holds from earlier use before this search is set
        // up.
        presenter.clearHistory();
        adapter = new TracksAdapter();

        // The adapter is attached and the spinner shown before the load starts, so results can be
        // drawn as soon as the model reports them.
        showList();
        boolean allowOneChange = getIntent().getBooleanExtra("track2_change_1_allow", false);
        boolean allowTwoChanges = getIntent().getBooleanExtra("track2_changes_2_allow", false);
        boolean direction = getIntent().getBooleanExtra("track2_direction_forward", true);
        // Both preferences are stored as strings and parsed here. A missing key falls back to "2"
        // or "120", but a stored value that is not a whole number makes Integer.parseInt throw and
        // stops onCreate. MainActivity.getInstance() must be non-null at this point.
        int minutesChange = Integer.parseInt(MainActivity.getInstance().prefs.getString(getString(R.string.prefs_czasprzesiadki), "2"));
        int maxMinutesChange = Integer.parseInt(MainActivity.getInstance().prefs.getString(getString(R.string.prefs_maxczasprzesiadki), "120"));
        // Without the extra, the start minute is taken from the model's getMinute().
        int minute = getIntent().getIntExtra("track_options_minute", presenter.getMinute());
        // The extra is an index into DNI.values(); with no extra, index 0 picks the first
        // constant. An index outside the enum's range throws ArrayIndexOutOfBoundsException.
        ConstJ.DNI day = ConstJ.DNI.values()[getIntent().getIntExtra("track_options_day", 0)];
        // Every search from this screen asks for the multithreaded mode.
        boolean multithreaded = true;
        TrackQuery query = new TrackQuery(presenter, JaltevikApp.getTrackStart(), JaltevikApp.getTrackEnd(),
                day, minute, direction, multithreaded, allowOneChange, allowTwoChanges, maxMinutesChange, minutesChange);
        // Registers this activity with the model before loadDataAsync, so callbacks from the load
        // reach this screen.
        presenter.setDatabase(this);
        presenter.loadDataAsync(query);



    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared model again so this search's results do not carry over to the next
        // user of the model.
        presenter.clearHistory();
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; the item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onPause() {
        super.onPause();
        // On pause the presenter is handed back to MainActivity and a load still running is
        // cancelled. onResume re-registers this activity and starts the search again.
        presenter.setDatabase(MainActivity.getInstance());
        // Evaluated before cancelTask. A null task means there is nothing to restart; a PENDING or
        // RUNNING task counts as cut.
        searchCut = presenter.loadTask != null && presenter.loadTask.getStatus() != AsyncTask.Status.FINISHED;
        presenter.cancelTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The model must point at this activity again before any restarted load can report back.
        presenter.setDatabase(this);
        if (searchCut) {
            searchCut = false;
            // Reruns the query the model kept as currentQuery, not one rebuilt from the intent.
            presenter.loadDataAsync(presenter.currentQuery);
        }
    }

    /**
     * Map, favourites, lines, city files, coordinates, stops, progress and database-version
     * callbacks are not used by this screen and are left empty.
     */
    @Override
    public void openMap(AppCallbacks.Callback route) { }

    @Override
    public void onFavoritesChanged() { }

    @Override
    public void onLinesChanged() { }

    @Override
    public void deleteCityFile(int cityId) { }

    @Override
    public void onCoordinatesLoadError() { }

    @Override
    public void onStopsChanged() { }

    @Override
    public void onProgress(int progress) { }

    @Override
    public void onDbVersionChanged(int cityId) { }

    /**
     * Called when a load reports results. It hides the spinner in every case and shows the
     * not-found toast when there is no adapter or when the adapter reports zero rows.
     */
    @Override
    public void onRefreshRequested() {
        progressBar.setVisibility(View.GONE);
        if(adapter==null) {
            Toast.makeText(this, R.string.toast_tracks_not_found, Toast.LENGTH_SHORT).show();
        } else {

            // notifyDataSetChanged makes the ListView re-read getCount, getItemViewType and
            // getView from the model's current data.
            adapter.notifyDataSetChanged();
            if (adapter.getCount() == 0) {
                Toast.makeText(this, R.string.toast_tracks_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void execSql(String sql, String[] selectionArgs) { }

    @Override
    public Cursor rawQuery(String sql, String[] args) {
        // This activity serves no SQL; execSql ignores its input and rawQuery always returns null.
        return null;
    }

    /**
     * Static accessor the inner adapter uses to reach the outer activity's model.
     */
    public static FavoritesListModel getPresenter(TrackResultTR2Activity activity) {
        return activity.presenter;
    }

    /**
     * adapter for the found tracks list
     */
    public class TracksAdapter extends BaseAdapter {
        /**
         * Counts rows with the model's getPendingCount, while getItem and getItemViewType ask
         * getFavoriteSource; all three must agree on the same positions.
         */
        @Override
        public int getCount() {
            // The row count and the rows both come from the presenter's pending list.
            return TrackResultTR2Activity.getPresenter(TrackResultTR2Activity.this).getPendingCount();
        }

        @Override
        public long getItemId(int pos) {
            // Row ids are just positions, so an id does not follow a route when the list changes.
            return pos;
        }

        @Override
        public Object getItem(int pos) {
            return TrackResultTR2Activity.getPresenter(TrackResultTR2Activity.this).getFavoriteSource().getItem(pos);
        }

        @Override
        public int getViewTypeCount() { return 3; }

        @Override
        public int getItemViewType(int position) {
            // The model decides each row's type; ListView recycles views only within one type,
            // which keeps the holder casts in getView valid.
            return TrackResultTR2Activity.getPresenter(TrackResultTR2Activity.this).getFavoriteSource().getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no matching case, view stays as convertView, which may be null.
            int type = getItemViewType(position);

            View view = convertView;

            switch(type) {
                // Direct route: a freshly inflated row gets its views looked up once and kept in a
                // holder in the tag; a recycled row reuses that holder.
                case 0: {
                    NoChangeRowHolder holder = null;
                    if (convertView == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        // Passing parent with false applies the parent's layout params without
                        // attaching the row, which the ListView does itself.
                        view = inflater.inflate(MainActivity.appInverted ? R.layout.track_result_item_0_changes : R.layout.track_result_item_0_changes_dark, parent, false);

                        holder = new NoChangeRowHolder(
                                (TextView) view.findViewById(R.id.tri_departure_time),
                                (TextView) view.findViewById(R.id.tri_arrival_time),
                                (TextView) view.findViewById(R.id.tri_tv_bus_name),
                                (TextView) view.findViewById(R.id.tri_tv_direction_from),
                                (TextView) view.findViewById(R.id.tri_tv_direction_to),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_from),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_to)
                        );
                        view.setTag(holder);
                    }
                    else
                        holder = (NoChangeRowHolder) convertView.getTag();

                    // Binds through the static wrapper into fillNoChangeRow, which reads the route
                    // at this position.
                    TrackResultTR2Activity.bindNoChangeRow(TrackResultTR2Activity.this, holder, position);
                    break;
                }
                // One-change route: same pattern with a holder that also covers the second leg's
                // views.
                case 1: {
                    OneChangeRowHolder holder = null;
                    if (convertView == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(MainActivity.appInverted ? R.layout.track_result_item_1_change : R.layout.track_result_item_1_change_dark, parent, false);

                        holder = new OneChangeRowHolder(
                                (TextView) view.findViewById(R.id.tri_departure_time),
                                (TextView) view.findViewById(R.id.tri_arrival_time),
                                (TextView) view.findViewById(R.id.tri_tv_bus_name),
                                (TextView) view.findViewById(R.id.tri_tv_direction_from),
                                (TextView) view.findViewById(R.id.tri_tv_direction_to),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_from),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_to),
                                (TextView) view.findViewById(R.id.tri_tv_bus_name2),
                                (TextView) view.findViewById(R.id.tri_tv_direction_from2),
                                (TextView) view.findViewById(R.id.tri_tv_direction_to2),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_from2),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_to2)
                        );
                        view.setTag(holder);
                    }
                    else
                        holder = (OneChangeRowHolder) convertView.getTag();

                    TrackResultTR2Activity.bindOneChangeRow(TrackResultTR2Activity.this, holder, position);
                    break;
                }
                // Two-change route: same pattern with a third set of leg views.
                case 2:
                    TwoChangesRowHolder holder = null;
                    if (convertView == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(MainActivity.appInverted ? R.layout.track_result_item_2_changes : R.layout.track_result_item_2_changes_dark, parent, false);

                        holder = new TwoChangesRowHolder(
                                (TextView) view.findViewById(R.id.tri_departure_time),
                                (TextView) view.findViewById(R.id.tri_arrival_time),
                                (TextView) view.findViewById(R.id.tri_tv_bus_name),
                                (TextView) view.findViewById(R.id.tri_tv_direction_from),
                                (TextView) view.findViewById(R.id.tri_tv_direction_to),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_from),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_to),

                                (TextView) view.findViewById(R.id.tri_tv_bus_name2),
                                (TextView) view.findViewById(R.id.tri_tv_direction_from2),
                                (TextView) view.findViewById(R.id.tri_tv_direction_to2),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_from2),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_to2),

                                (TextView) view.findViewById(R.id.tri_tv_bus_name3),
                                (TextView) view.findViewById(R.id.tri_tv_direction_from3),
                                (TextView) view.findViewById(R.id.tri_tv_direction_to3),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_from3),
                                (TextView) view.findViewById(R.id.tri_tv_time_direction_to3)
                        );
                        view.setTag(holder);
                    }
                    else
                        holder = (TwoChangesRowHolder) convertView.getTag();

                    TrackResultTR2Activity.bindTwoChangesRow(TrackResultTR2Activity.this, holder, position);
                    break;
            }
            // Returns either the recycled view or the newly inflated one, now bound.
            return view;
        }
    }

    /**
     * Static wrappers that forward to the instance fill methods; the adapter binds rows only
     * through them.
     */
    public static void bindNoChangeRow(TrackResultTR2Activity activity, NoChangeRowHolder holder, int position) {
        activity.fillNoChangeRow(holder, position);
    }

    public SpannableStringBuilder getDepartureText(TrackSegment departure)
    {
        // Unshifted departure label; same as buildDepartureText with zero minutes.
        return buildDepartureText(departure, 0);
    }

    public SpannableStringBuilder buildDepartureText(TrackSegment departure, int minutes)
    {
        // Builds the leg's departure label from the model's scheduleFlag, the from-stop name, the
        // line number and the departure time moved earlier by minutes, for example a departure
        // time of 100 with minutes 5 gives 95.
        return DepartureBoard.buildTimeText(presenter.scheduleFlag, null, departure.from.getName(), null, departure.getLine().number, departure.getDepartureTime()-minutes, null, false, false, 0);
    }

    public SpannableStringBuilder getArrivalText(TrackSegment departure)
    {
        return buildArrivalText(departure, 0);
    }

    public SpannableStringBuilder buildArrivalText(TrackSegment departure, int minutes)
    {
        // Mirror of buildDepartureText for arrivals: uses the to-stop name and moves the arrival
        // time later by minutes, so an arrival of 100 with minutes 5 gives 105.
        return DepartureBoard.buildTimeText(presenter.scheduleFlag, null, departure.to.getName(), null, departure.getLine().number, departure.getArrivalTime()+minutes, null, false, false, 0);
    }

    /**
     * Colours textStart minus its last character and colours textEnd, leaving the last character
     * of textStart uncoloured. Callers always add a trailing space, so the label and the time are
     * coloured and the space between them is not. Example: "Main St " has length 8, so
     * prefixLength is 7; the first span is 0..7 ("Main St"), index 7 is the space, and the second
     * span runs from 8 to the end. An empty textStart would give a span end of -1 and make setSpan
     * throw.
     */
    public final void setTwoColorText(TextView t, String textStart, String textEnd) {
        int prefixLength = textStart.length() - 1;
        // Concatenating textStart and textEnd as Strings drops any spans the caller's text had, so
        // only the two colours set here remain.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(textStart + textEnd);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_darek_glowny1_blekitny)), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.material_darek_glowny2_szary)), prefixLength + 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        t.setText(spannable);
    }


    /**
     * Casts the pending entry to SingleChangeTrack; the view type reported for this position must
     * match, or the cast throws ClassCastException.
     */
    public final void fillNoChangeRow(NoChangeRowHolder holder, int position) {
        SingleChangeTrack track = (SingleChangeTrack)presenter.pending.get(position);

        String timeFrom = ConstJ.formatTime(track.firstLeg.getDepartureTime());
        String timeTo = ConstJ.formatTime(track.firstLeg.getArrivalTime());
        String nameFrom = UtilsCommon.formatName(track.firstLeg.getLine().directionName);
        // The line's directionName is shown as the from side and its details as the to side.
        String nameTo = UtilsCommon.formatName(track.firstLeg.getLine().details);

        holder.departureTime.setText(track.getDepartureTimeText());
        holder.arrivalTime.setText(track.getArrivalTimeText());

        holder.busName.setText(track.firstLeg.getLine().number);

        holder.directionFrom.setText(nameFrom + " "+getString(R.string.symbol_arrow));
        holder.directionTo.setText(nameTo);
        // These setText calls only supply the label text that setTwoColorText reads back next.
        // That call then replaces it with the coloured label plus the formatted time.
        holder.timeDirectionFrom.setText(getDepartureText(track.firstLeg));
        holder.timeDirectionTo.setText(getArrivalText(track.firstLeg));

        setTwoColorText(holder.timeDirectionFrom, holder.timeDirectionFrom.getText() + " ", timeFrom);
        setTwoColorText(holder.timeDirectionTo, holder.timeDirectionTo.getText() + " ", timeTo);
    }

    public static void bindOneChangeRow(TrackResultTR2Activity activity, OneChangeRowHolder holder, int position) {
        activity.fillOneChangeRow(holder, position);
    }

    public final void fillOneChangeRow(OneChangeRowHolder holder, int position) {
        // Casts to OneChangeTrack and fills the first leg and then the second leg, each with the
        // same steps fillNoChangeRow uses for its single leg.
        OneChangeTrack item = (OneChangeTrack)presenter.pending.get(position);

        String timeFrom = ConstJ.formatTime(item.firstLeg.getDepartureTime());
        String timeTo = ConstJ.formatTime(item.firstLeg.getArrivalTime());
        String nameFrom = UtilsCommon.formatName(item.firstLeg.getLine().directionName);
        String nameTo = UtilsCommon.formatName(item.firstLeg.getLine().details);

        holder.departureTime.setText(item.getDepartureTimeText());
        holder.arrivalTime.setText(item.getArrivalTimeText());

        holder.busName.setText(item.firstLeg.getLine().number);

        holder.directionFrom.setText(nameFrom + " "+getString(R.string.symbol_arrow));
        holder.directionTo.setText(nameTo);
        holder.timeDirectionFrom.setText(getDepartureText(item.firstLeg));
        setTwoColorText(holder.timeDirectionFrom, holder.timeDirectionFrom.getText() + " ", timeFrom);
        holder.timeDirectionTo.setText(getArrivalText(item.firstLeg));
        setTwoColorText(holder.timeDirectionTo, holder.timeDirectionTo.getText() + " ", timeTo);
        /* row 2 */
        timeFrom = ConstJ.formatTime(item.secondLeg.getDepartureTime());
        timeTo = ConstJ.formatTime(item.secondLeg.getArrivalTime());
        nameFrom = UtilsCommon.formatName(item.secondLeg.getLine().directionName);
        nameTo = UtilsCommon.formatName(item.secondLeg.getLine().details);

        holder.busName2.setText(item.secondLeg.getLine().number);

        holder.directionFrom2.setText(nameFrom + " "+getString(R.string.symbol_arrow));
        holder.directionTo2.setText(nameTo);
        holder.timeDirectionFrom2.setText(getDepartureText(item.secondLeg));
        setTwoColorText(holder.timeDirectionFrom2, holder.timeDirectionFrom2.getText() + " ", timeFrom);
        holder.timeDirectionTo2.setText(getArrivalText(item.secondLeg));
        setTwoColorText(holder.timeDirectionTo2, holder.timeDirectionTo2.getText() + " ", timeTo);
    }

    public static void bindTwoChangesRow(TrackResultTR2Activity activity, TwoChangesRowHolder holder, int position) {
        activity.fillTwoChangesRow(holder, position);
    }

    public final void fillTwoChangesRow(TwoChangesRowHolder holder, int position) {
        // Casts to TrackItemTwoChanges and fills three legs in order: first, second, third.
        TrackItemTwoChanges item = (TrackItemTwoChanges)presenter.pending.get(position);

        String timeFrom = ConstJ.formatTime(item.firstLeg.getDepartureTime());
        String timeTo = ConstJ.formatTime(item.firstLeg.getArrivalTime());
        String nameFrom = UtilsCommon.formatName(item.firstLeg.getLine().directionName);
        String nameTo = UtilsCommon.formatName(item.firstLeg.getLine().details);

        holder.departureTime.setText(item.getDepartureTimeText());
        holder.arrivalTime.setText(item.getArrivalTimeText());

        holder.busName.setText(item.firstLeg.getLine().number);

        holder.directionFrom.setText(nameFrom + " "+getString(R.string.symbol_arrow));
        holder.directionTo.setText(nameTo);
        holder.timeDirectionFrom.setText(getDepartureText(item.firstLeg));
        setTwoColorText(holder.timeDirectionFrom, holder.timeDirectionFrom.getText() + " ", timeFrom);
        holder.timeDirectionTo.setText(getArrivalText(item.firstLeg));
        setTwoColorText(holder.timeDirectionTo, holder.timeDirectionTo.getText() + " ", timeTo);
        /* row 2 */
        timeFrom = ConstJ.formatTime(item.secondLeg.getDepartureTime());
        timeTo = ConstJ.formatTime(item.secondLeg.getArrivalTime());
        nameFrom = UtilsCommon.formatName(item.secondLeg.getLine().directionName);
        nameTo = UtilsCommon.formatName(item.secondLeg.getLine().details);

        holder.busName2.setText(item.secondLeg.getLine().number);

        holder.directionFrom2.setText(nameFrom + " "+getString(R.string.symbol_arrow));
        holder.directionTo2.setText(nameTo);
        holder.timeDirectionFrom2.setText(getDepartureText(item.secondLeg));
        setTwoColorText(holder.timeDirectionFrom2, holder.timeDirectionFrom2.getText() + " ", timeFrom);
        holder.timeDirectionTo2.setText(getArrivalText(item.secondLeg));
        setTwoColorText(holder.timeDirectionTo2, holder.timeDirectionTo2.getText() + " ", timeTo);
        /* row 3 */
        timeFrom = ConstJ.formatTime(item.thirdLeg.getDepartureTime());
        timeTo = ConstJ.formatTime(item.thirdLeg.getArrivalTime());
        nameFrom = UtilsCommon.formatName(item.thirdLeg.getLine().directionName);
        nameTo = UtilsCommon.formatName(item.thirdLeg.getLine().details);

        holder.busName3.setText(item.thirdLeg.getLine().number);

        holder.directionFrom3.setText(nameFrom + " "+getString(R.string.symbol_arrow));
        holder.directionTo3.setText(nameTo);
        holder.timeDirectionFrom3.setText(getDepartureText(item.thirdLeg));
        setTwoColorText(holder.timeDirectionFrom3, holder.timeDirectionFrom3.getText() + " ", timeFrom);
        holder.timeDirectionTo3.setText(getArrivalText(item.thirdLeg));
        setTwoColorText(holder.timeDirectionTo3, holder.timeDirectionTo3.getText() + " ", timeTo);
    }

    /**
     * Called when the model's data changes; redraws the list if the adapter exists and, unlike
     * onRefreshRequested, leaves the spinner alone.
     */
    @Override
    public void onHistoryChanged() {
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void log(String ln) { }

    public final void showList() {
        // Shows the spinner again on every call. Setting the adapter on the ListView ties its rows
        // to the model through TracksAdapter.
        progressBar.setVisibility(View.VISIBLE);
        // Shows the spinner again on every call; onRefreshRequested is what hides it.
        listView.setAdapter(adapter);
    }

}
