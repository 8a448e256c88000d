/*
 * Shows the stops of one transit line, picked by the "busIdx" extra, as a vertical list where each
 * row has a stop name, a time and a favourite toggle. onCreate picks one of two data paths from
 * the runtime type of the city model. A favourites-list model uses the Tr2 model's displayed lines
 * and StopsAdapter. Any other model uses the transit data model's filtered lines and
 * TimetableAdapter. Tapping a row opens BusDetailsStopTimetableActivity with extras that depend on
 * the same mode. The options menu toggles the line as a favourite, shares or copies its
 * description, or shows it on a map, all keyed by busIndex.
 */
package com.jaltevik.buslist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.BusLine2;
import com.jaltevik.BusStop;
import com.jaltevik.DebugLog;
import com.jaltevik.Departure;
import com.jaltevik.DepartureBoard;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.LineFinder;
import com.jaltevik.LineInfo;
import com.jaltevik.LineTimetable;
import com.jaltevik.R;
import com.jaltevik.SettingsLauncher;
import com.jaltevik.ThemeHelper;
import com.jaltevik.ScheduleText;
import com.jaltevik.LineScheduleFormatter;
import com.jaltevik.JaltevikApp;
import com.jaltevik.TransitDataModel;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.trcommon.UtilsCommon;

public class BusDetailsActivity extends AppCompatActivity {
    /**
     * Stays -1 when the intent has no extras or no "busIdx"; onCreate then sets no adapter and the
     * list stays empty.
     */
    public int busIndex = -1;
    /**
     * Fixed once in onCreate; the click listener and the adapter choice both branch on it, so
     * every lookup for this screen goes to the same model.
     */
    public boolean favoritesMode = false;
    /**
     * Only assigned in favourites mode; StopsAdapter reads its stops array, while TimetableAdapter
     * never touches it.
     */
    public LineInfo line;
    public ListView listView;

    /**
     * Gives the share and copy menu actions the same text, taken from the city model for the given
     * index.
     */
    public final String describeLine(int lineIndex) {
        return JaltevikApp.getCityModel().getLineDescription(lineIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.log("BusDetailsActivity->", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only request code 105 closes this screen as well. Other codes, including 107 used below
        // for the stop timetable, fall through and change nothing.
        switch (requestCode) {
            case 105:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The non-dark layout is used when appInverted is true and the dark variant otherwise; the
        // row layouts in both adapters follow the same rule.
        setContentView(MainActivity.appInverted ? R.layout.bus_details_layout : R.layout.bus_details_layout_dark);
        ThemeHelper.applyTheme(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The mode comes from the runtime type of the current city model, not from an intent
        // extra.
        if (JaltevikApp.getCityModel() instanceof FavoritesListModel) {
            favoritesMode = true;
        } else {
            favoritesMode = false;
        }
        listView = (ListView) findViewById(R.id.busdetails_lv_stops);
        // The listener is set before busIndex is read from the extras, but it reads busIndex only
        // when a row is clicked, so it sees the value set further down.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(BusDetailsActivity.this, BusDetailsStopTimetableActivity.class);
                i.putExtra("busIdx", busIndex);
                i.putExtra("childNumber", position);
                // Favourites mode sends the line's direction id, the stop's permanent id, its
                // position in the pattern and its stopIndex, all read from the Tr2 displayed line
                // at busIndex.
                if (favoritesMode) {
                    int pattern = JaltevikApp.getTr2Model().getDisplayedLines().get(busIndex).getDirectionId();
                    int stop = JaltevikApp.getTr2Model().getDisplayedLines().get(busIndex).stops[position].getPermanentId();
                    int nrslupka = JaltevikApp.getTr2Model().getDisplayedLines().get(busIndex).stops[position].stopIndex;
                    i.putExtra("pat", pattern);
                    i.putExtra("stop", stop);
                    i.putExtra("numerwpatternie", position);
                    i.putExtra("nrslupkanaliscie", nrslupka);
                } else {
                    String stopName = JaltevikApp.getCityModel().getStopName(busIndex, position);
                    String liniaName1 = JaltevikApp.getCityModel().getLineName(busIndex);
                    String liniaName2 = JaltevikApp.getCityModel().getLineRoute(busIndex);
                    // The row's Departure comes from TimetableAdapter.getItem, so this cast
                    // depends on that adapter being the one in use.
                    Departure d = ((Departure) parent.getItemAtPosition(position));
                    int stopId = d.stopId;
                    DebugLog.log("BusDetailsActivity->", "itemClick TR1 stopNumber=" + stopId);
                    // Overwrites position with the stop's place in the visible stop list.
                    // "childNumber" was already stored above, so it keeps the row index, while
                    // "stopNr" gets this mapped value.
                    position = JaltevikApp.getTransitDataModel().getVisiblePosition(stopId);
                    DebugLog.log("BusDetailsActivity->", "itemClick TR1 position in wyswietlane slupki stopNumber=" + position);
                    i.putExtra("stopNr", position);
                    i.putExtra("liniaName1", liniaName1);
                    i.putExtra("liniaName2", liniaName2);
                    i.putExtra("stopName", stopName);
                }
                // Code 107 gets no handling in onActivityResult, so returning from the stop
                // timetable leaves this screen open.
                startActivityForResult(i, 107);
            }
        });

        Bundle b = getIntent().getExtras();
        if (b != null) {
            busIndex = b.getInt("busIdx", -1);
            // A negative index skips all setup, leaving the title unchanged and the list without
            // an adapter.
            if (busIndex >= 0) {
                if (favoritesMode) {
                    line = JaltevikApp.getTr2Model().getDisplayedLines().get(busIndex);
                    // A missing line leaves the default title and an empty list.
                    if (line != null) {
                        toolbar.setTitle(UtilsCommon.formatName(line.number));
                        listView.setAdapter(new StopsAdapter());
                    }
                } else {
                    // A NullPointerException from the lookup, the title or the TimetableAdapter
                    // constructor is logged. The screen then stays without an adapter instead of
                    // closing.
                    try {
                        BusLine2 ln = JaltevikApp.getTransitDataModel().filteredLines.get(busIndex);
                        // The title reads as name, arrow symbol, route; for example, line "12"
                        // with route "Centre" gives "12 <arrow> Centre" before formatName is
                        // applied.
                        toolbar.setTitle(UtilsCommon.formatName(ln.name + " " + getString(R.string.symbol_arrow) + " " + ln.route));
                        listView.setAdapter(new TimetableAdapter());
                    } catch (NullPointerException e) {
                        DebugLog.log("e", "BusDetailsActivity->", "onCreate exception: " + e.toString());
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bus_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_favorite:
                // The icon is chosen from the state before the toggle below: an existing favourite
                // gets the empty icon, and a new one gets the full icon plus a toast. The toast
                // uses MainActivity's instance as its context.
                if (JaltevikApp.getCityModel().isLineFavorite(busIndex)) {
                    item.setIcon(R.drawable.ic_menu_ulubione_white);
                } else {
                    item.setIcon(R.drawable.ic_menu_ulubione_white_full);
                    Toast.makeText(MainActivity.getInstance(), R.string.toast_line_added_to_favorites, Toast.LENGTH_SHORT).show();
                }
                // Toggled after the icon update; onPrepareOptionsMenu reads the model again the
                // next time the menu is prepared, so the icon stays in step with the stored state.
                JaltevikApp.getCityModel().toggleLineFavorite(busIndex);
                return true;
            case R.id.action_share:
                String desc = describeLine(busIndex);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.label_chooser_share_departure)));
                return true;
            case R.id.action_copy:
                String desc1 = describeLine(busIndex);
                Toast.makeText(this, getString(R.string.toast_copied), Toast.LENGTH_SHORT).show();
                // The clipboard service is fetched from MainActivity's instance rather than from
                // this activity, so it depends on that instance existing.
                ClipboardManager clipboard = (ClipboardManager) MainActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(desc1);
                return true;
            case R.id.action_show_on_map:
                SettingsLauncher.showLineOnMap(JaltevikApp.getCityModel(), busIndex);
                return true;
            // Up navigation finishes the activity and then breaks out of the switch to return the
            // superclass result, unlike the other cases, which return true directly.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The icon is set fresh from the model each time the menu is prepared, not kept from an
        // earlier toggle.
        MenuItem itemFavorite = menu.findItem(R.id.action_favorite);
        if (JaltevikApp.getCityModel().isLineFavorite(busIndex)) {
            itemFavorite.setIcon(R.drawable.ic_menu_ulubione_white_full);
        } else {
            itemFavorite.setIcon(R.drawable.ic_menu_ulubione_white);
        }
        return true;
    }

    /**
     * Holds the row's child views, stored as the row's tag, so recycled rows skip the findViewById
     * calls. Both adapters share it because they inflate the same row layouts.
     */
    public class ViewHolder {
        public TextView stopNameView;
        public TextView timeView;
        public ImageView favoriteIcon;
        public ImageView circleIcon;
        public View lineTop;
        public View lineBottom;
        public RelativeLayout favoriteLayout;

        public ViewHolder(TextView stopNameView, TextView timeView,
                          ImageView favoriteIcon, ImageView circleIcon,
                          View lineTop, View lineBottom,
                          RelativeLayout favoriteLayout) {
            this.stopNameView = stopNameView;
            this.timeView = timeView;
            this.favoriteIcon = favoriteIcon;
            this.circleIcon = circleIcon;
            this.lineTop = lineTop;
            this.lineBottom = lineBottom;
            this.favoriteLayout = favoriteLayout;
        }
    }

    /**
     * Favourites-mode adapter: each row is line.stops[position], and the time text comes from
     * LineScheduleFormatter for the Tr2 model's current day type and minute.
     */
    public class StopsAdapter extends BaseAdapter {
        public int nbr = 0;

        public StopsAdapter() {
            // The count is read once from the city model for busIndex and does not change when the
            // data changes; it is not taken from line.stops.length.
            nbr = JaltevikApp.getCityModel().getDepartureCount(busIndex);
        }

        @Override
        public int getCount() {
            return nbr;
        }

        @Override
        public Object getItem(int position) {
            // Returns no item; the favourites branch of the click listener reads stops from the
            // model directly instead of calling getItemAtPosition.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final LineFinder stop = line.stops[position];
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(MainActivity.appInverted ? R.layout.bus_details_list_item : R.layout.bus_details_list_item_dark, parent, false);
                holder = new ViewHolder((TextView) convertView.findViewById(R.id.bdli_tv_stop_name),
                        (TextView) convertView.findViewById(R.id.bdli_tv_time),
                        (ImageView) convertView.findViewById(R.id.bdli_iv_favorite),
                        (ImageView) convertView.findViewById(R.id.bdli_iv_circle),
                        convertView.findViewById(R.id.bdli_v_line_top),
                        convertView.findViewById(R.id.bdli_v_line_bottom),
                        (RelativeLayout) convertView.findViewById(R.id.bdli_rl_favorite));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.stopNameView.setText(UtilsCommon.formatName(stop.getName()));

            // Formats the schedule entry for this stop at the current minute and day type. Only
            // column 1 is shown, with every '[' and ']' removed, so "[12:05]" would show as 12:05.
            ScheduleText.Entry ti = LineScheduleFormatter.format(false, line, JaltevikApp.getTr2Model().getDayType(),
                    JaltevikApp.getTr2Model().getMinute(), position, line.stops[position]);
            holder.timeView.setText(ti.columns[1].toString().replaceAll("\\[", "").replaceAll("\\]", ""));
            holder.timeView.setTextColor(UtilsCommon.colorForLevel(ti.colorId));

            // The top connector is hidden on the first row and the bottom one on the last row, so
            // with nbr equal to 1 both are hidden.
            if (position == 0) {
                holder.lineTop.setVisibility(View.INVISIBLE);
            } else {
                holder.lineTop.setVisibility(View.VISIBLE);
            }
            if (position == nbr - 1) {
                holder.lineBottom.setVisibility(View.INVISIBLE);
            } else {
                holder.lineBottom.setVisibility(View.VISIBLE);
            }

            // A favourite stop gets the filled icon and the green dot, and any other stop gets the
            // empty icon and the blue dot, in the theme variant picked by appInverted.
            if (stop.favorite) {
                holder.favoriteIcon.setImageResource(R.drawable.ic_lista_ulubione_tak);
                holder.circleIcon.setImageResource(MainActivity.appInverted ? R.drawable.kropka_linie_zielona : R.drawable.kropka_linie_zielona_dark);
            } else {
                holder.favoriteIcon.setImageResource(R.drawable.ic_lista_ulubione_nie);
                holder.circleIcon.setImageResource(MainActivity.appInverted ? R.drawable.kropka_linie_niebieska : R.drawable.kropka_linie_niebieska_dark);
            }

            // The listener is replaced on every bind because recycled rows would otherwise keep
            // the stop and holder captured for an earlier position.
            holder.favoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.log("BusDetailsActivity->", "rlFavorite.onClick sl.isFav= " + stop.favorite);
                    // The icons are swapped at once from the state before the toggle, and the
                    // toast appears only when a stop is added.
                    if (stop.favorite) {
                        holder.favoriteIcon.setImageResource(R.drawable.ic_lista_ulubione_nie);
                        holder.circleIcon.setImageResource(MainActivity.appInverted ? R.drawable.kropka_linie_niebieska : R.drawable.kropka_linie_niebieska_dark);
                    } else {
                        Toast.makeText(BusDetailsActivity.this, R.string.toast_stop_added_to_favorites, Toast.LENGTH_SHORT).show();
                        holder.favoriteIcon.setImageResource(R.drawable.ic_lista_ulubione_tak);
                        holder.circleIcon.setImageResource(MainActivity.appInverted ? R.drawable.kropka_linie_zielona : R.drawable.kropka_linie_zielona_dark);
                    }
                    JaltevikApp.getTr2Model().toggleFavoriteStop(stop.stopIndex);
                    // Rebinds the visible rows through getView, which sets the icons again from
                    // each stop's favourite flag.
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * Default-mode adapter: its rows are the Departure entries of the timetable loaded for the
     * line at busIndex in filteredLines. Each row resolves its stop through stopsById by the
     * departure's stopId.
     */
    public class TimetableAdapter extends BaseAdapter {
        public LineTimetable timetable;
        public TransitDataModel search;
        public int nbr = 0;

        public TimetableAdapter() {
            // As in StopsAdapter, the count comes from the city model rather than from
            // timetable.departures.size().
            nbr = JaltevikApp.getCityModel().getDepartureCount(busIndex);
            search = JaltevikApp.getTransitDataModel();
            BusLine2 ln = search.filteredLines.get(busIndex);
            // The timetable is looked up by the line's fileName and kept for the adapter's
            // lifetime.
            timetable = search.getLineTimetable(ln.fileName);
        }

        @Override
        public Departure getItem(int position) {
            // Returns the Departure that the onCreate click listener casts and reads stopId from.
            return timetable.departures.get(position);
        }

        @Override
        public int getCount() {
            return nbr;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Departure schd = timetable.departures.get(position);
            // Assigned in either branch below, so it cannot be final; finalHolder further down
            // gives the click listener a final copy.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(MainActivity.appInverted ? R.layout.bus_details_list_item : R.layout.bus_details_list_item_dark, parent, false);
                holder = new ViewHolder((TextView) convertView.findViewById(R.id.bdli_tv_stop_name),
                        (TextView) convertView.findViewById(R.id.bdli_tv_time),
                        (ImageView) convertView.findViewById(R.id.bdli_iv_favorite),
                        (ImageView) convertView.findViewById(R.id.bdli_iv_circle),
                        convertView.findViewById(R.id.bdli_v_line_top),
                        convertView.findViewById(R.id.bdli_v_line_bottom),
                        (RelativeLayout) convertView.findViewById(R.id.bdli_rl_favorite));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final int stopNumber = schd.stopId;
            boolean isFavorite = false;
            // An unknown stop id leaves the name empty and the stop shown as not favourite.
            BusStop curStop = search.stopsById.get(stopNumber);
            String stopName = "";
            if (curStop != null) {
                stopName = curStop.name;
                isFavorite = curStop.favorite;
            }
            // The board and the colour use the same minute and day type from the transit model, so
            // the time and its colour describe the same moment.
            DepartureBoard bb = schd.getDepartureBoard(search.getMinute(), search.getDayType());
            final int colorId = schd.getColorIndex(search.getMinute(), search.getDayType());
            // Stops served on request get a fixed bracketed marker after the formatted name.
            holder.stopNameView.setText(UtilsCommon.formatName(stopName) + (schd.onRequest ? " [N\u017B]" : ""));
            // A null first time shows as empty text.
            holder.timeView.setText(bb.times[0] != null ? bb.times[0] : "");
            holder.timeView.setTextColor(UtilsCommon.colorForLevel(colorId));
            if (position == 0) {
                holder.lineTop.setVisibility(View.INVISIBLE);
            } else {
                holder.lineTop.setVisibility(View.VISIBLE);
            }
            if (position == nbr - 1) {
                holder.lineBottom.setVisibility(View.INVISIBLE);
            } else {
                holder.lineBottom.setVisibility(View.VISIBLE);
            }
            if (isFavorite) {
                holder.favoriteIcon.setImageResource(R.drawable.ic_lista_ulubione_tak);
                holder.circleIcon.setImageResource(MainActivity.appInverted ? R.drawable.kropka_linie_zielona : R.drawable.kropka_linie_zielona_dark);
            } else {
                holder.favoriteIcon.setImageResource(R.drawable.ic_lista_ulubione_nie);
                holder.circleIcon.setImageResource(MainActivity.appInverted ? R.drawable.kropka_linie_niebieska : R.drawable.kropka_linie_niebieska_dark);
            }
            final ViewHolder finalHolder = holder;
            holder.favoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stop is looked up again at click time; if it is missing, the click does
                    // nothing: no icon change, no toggle and no refresh.
                    BusStop curStop = search.stopsById.get(stopNumber);
                    DebugLog.log("BusDetailsActivity->",
                            "rlFavorite.onClick sl.isFav= " + (curStop != null ? String.valueOf(curStop.favorite) : " jest null"));
                    if (curStop != null) {
                        if (curStop.favorite) {
                            finalHolder.favoriteIcon.setImageResource(R.drawable.ic_lista_ulubione_nie);
                            finalHolder.circleIcon.setImageResource(MainActivity.appInverted ? R.drawable.kropka_linie_niebieska : R.drawable.kropka_linie_niebieska_dark);
                        } else {
                            Toast.makeText(BusDetailsActivity.this, R.string.toast_stop_added_to_favorites, Toast.LENGTH_SHORT).show();
                            finalHolder.favoriteIcon.setImageResource(R.drawable.ic_lista_ulubione_tak);
                            finalHolder.circleIcon.setImageResource(MainActivity.appInverted ? R.drawable.kropka_linie_zielona : R.drawable.kropka_linie_zielona_dark);
                        }
                        // The favourite is toggled by stop id in the transit model, and the
                        // refresh that follows rebinds the rows from stopsById.
                        JaltevikApp.getTransitDataModel().toggleStopById(stopNumber);
                        notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }
    }
}
