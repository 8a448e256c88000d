/*
 * Lists the lines that serve one stop, with each row showing the line name, a from and to label, a
 * coloured departure text and a favourite toggle. onCreate reads the "stopNr" extra and picks one
 * of two data sources by checking whether the city model is a FavoritesListModel. It then sets the
 * toolbar title and fills the shared lineItems list through loadFavoriteStopLines or
 * loadTransitStopLines. A StopLineAdapter built afterwards reads that list directly. Tapping a row
 * opens BusDetailsStopTimetableActivity with extras that differ by mode, and the options menu acts
 * on the stop at stopIndex.
 */
package com.jaltevik.activities;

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

import androidx.appcompat.widget.Toolbar;

import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.ThemeHelper;
import com.jaltevik.buslist.BusDetailsStopTimetableActivity;
import com.jaltevik.TransitDataModel;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.LineFinder;
import com.jaltevik.LineInfo;
import com.jaltevik.PatternInfo;
import com.jaltevik.StopScheduleFormatter;
import com.jaltevik.BusLine;
import com.jaltevik.BusStop;
import com.jaltevik.StopLines;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;
import com.jaltevik.widgets.TransAppWidgetProviderCommon;
import com.jaltevik.widgets.TransAppWidgetProviderLarge;
import com.jaltevik.BusLine2;
import com.jaltevik.ScheduleText;
import com.jaltevik.DepartureBoard;
import com.jaltevik.SettingsLauncher;

import java.util.ArrayList;
import java.util.List;

public class StopLinesActivity extends BaseActivity
{
    /**
     * Data for one row. The row's click listener flips favorite in place, so the list can redraw
     * without reloading. index is the value sent as "busIdx" and passed to toggleLineFavorite, not
     * the row position.
     */
    public class StopLineItem
    {
        public String lineName;
        public String lineFile;
        public String lineTitle;
        public String direction;
        public boolean favorite;
        public String departureText;
        public int color;
        public int index;

        public StopLineItem(String lineName, String lineFile, String lineTitle, String direction, boolean favorite, String departureText, int color, int index)
        {
            this.lineName = lineName;
            this.lineFile = lineFile;
            this.lineTitle = lineTitle;
            this.direction = direction;
            this.favorite = favorite;
            this.departureText = departureText;
            this.color = color;
            this.index = index;
        }
    }

    /**
     * Holds a row's child views. It is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public class ViewHolder
    {
        public TextView busNameView;
        public TextView toView;
        public TextView fromView;
        public TextView timeView;
        public ImageView favoriteIcon;
        public RelativeLayout favoriteLayout;

        public ViewHolder(TextView busNameView, TextView fromView, TextView toView, TextView timeView, ImageView favoriteIcon, RelativeLayout favoriteLayout)
        {
            this.busNameView = busNameView;
            this.fromView = fromView;
            this.toView = toView;
            this.timeView = timeView;
            this.favoriteIcon = favoriteIcon;
            this.favoriteLayout = favoriteLayout;
        }
    }

    /**
     * Reads the activity's lineItems field rather than keeping its own copy, so it must be
     * constructed after a load method has assigned the list.
     */
    public class StopLineAdapter extends BaseAdapter
    {
        public StopLineAdapter()
        {
            // If no load step built a list, an empty one is installed, so getCount returns 0
            // instead of failing on null.
            if(lineItems == null) {
                lineItems = new ArrayList<StopLineItem>();
            }
        }

        @Override
        public int getCount() {
            return lineItems.size();
        }

        @Override
        public StopLineItem getItem(int i) {
            return lineItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every id is 0; the item click handler works from the position and the item's stored
            // index, not from this id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // The item is captured as final so the favourite listener below toggles the item bound
            // in this call, even when the row view is later recycled for another position.
            final StopLineItem item = lineItems.get(position);
            if (convertView == null) {
                //no view to reuse, create a new one
                int layout = MainActivity.appInverted ? R.layout.stopbus_list_item : R.layout.stopbus_list_item_dark;
                // The layout is chosen only when a row is first inflated; reused rows keep the
                // layout they were created with.
                convertView = getLayoutInflater().inflate(layout, parent, false);
                viewHolder = new ViewHolder(
                        convertView.findViewById(R.id.sbli_tv_bus_name),
                        convertView.findViewById(R.id.sbli_tv_direction_from),
                        convertView.findViewById(R.id.sbli_tv_direction_to),
                        convertView.findViewById(R.id.sbli_tv_time),
                        convertView.findViewById(R.id.sbli_iv_favorite),
                        convertView.findViewById(R.id.sbli_rl_favorite)
                );
                // The tag is what lets the else branch find the holder again when the view is
                // recycled.
                convertView.setTag(viewHolder);
            } else {
                //view was declared before, simply reuse it
                viewHolder = (ViewHolder) convertView.getTag();
            }
            //set needed values
            viewHolder.busNameView.setText(item.lineName);
            // The arrow string sits after the title, so the from and to views read as one "title →
            // direction" line.
            viewHolder.fromView.setText(item.lineTitle + " " + getString(R.string.symbol_arrow));
            viewHolder.toView.setText(item.direction);
            viewHolder.timeView.setText(item.departureText);
            viewHolder.timeView.setTextColor(item.color);
            viewHolder.favoriteIcon.setImageResource(item.favorite ? R.drawable.ic_lista_ulubione_tak : R.drawable.ic_lista_ulubione_nie);
            // The listener is replaced on every bind, so a recycled row always acts on its current
            // item. The local flag flips first so the icon changes at once, the model is told
            // through item.index, and notifyDataSetChanged rebinds the rows to show the new icon.
            viewHolder.favoriteLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    item.favorite = !item.favorite;
                    JaltevikApp.getCityModel().toggleLineFavorite(item.index);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }


    public ListView linesListView;
    public List<StopLineItem> lineItems;
    /**
     * -1 means no stop was given; it stays -1 unless the intent carries a "stopNr" extra.
     */
    public int stopIndex = -1;
    /**
     * Set only in transit mode; the row click handler reads its name there.
     */
    public BusStop stopRecord;
    public boolean favoritesMode = false;
    /**
     * Set only in favourites mode; when non-null it supplies the stop ids for the details screen.
     */
    public LineFinder favoriteStop;





    /**
     * Supplies the text for both the share and copy menu actions.
     */
    public final String getStopName(int index)
    {
        return JaltevikApp.getCityModel().getStopDescription(index);
    }


    /**
     * Builds one row per entry of the stop's schedule, in schedule order, then attaches a new
     * adapter. Rows are built only when stopIndex is below the visible stop count; otherwise
     * lineItems keeps its earlier value, which is null on the first load and becomes an empty list
     * in the adapter constructor.
     */
    public final void loadTransitStopLines()
    {
        TransitDataModel model = JaltevikApp.getTransitDataModel();

        if(model.getVisibleStopCount() > stopIndex) {
            // stopIndex indexes filteredStops, the same list onCreate used to pick stopRecord and
            // the title.
            StopLines stopLines = model.getStopSchedule(model.filteredStops.get(stopIndex));
            lineItems = new ArrayList<StopLineItem>();
            final int n = stopLines.entries.size();
            for (int i = 0; i < n; i++) {
                final BusLine line = stopLines.getEntry(i);
                // The board is taken for the model's current minute and day type, and only its
                // first times entry becomes the row's text.
                final DepartureBoard stopTimes = line.departure.getDepartureBoard(model.getMinute(), model.getDayType());
                // Looked up by the entry's file name; its name becomes the row's title label.
                final BusLine2 lineDetails = JaltevikApp.getTransitDataModel().linesByKey.get(line.fileName);
                // The time to the next departure on the day type picks the departure text colour,
                // as on the line's screen.
                final int colorLevel = line.departure.getColorIndex(model.getMinute(), model.getDayType());

                // the departure row is shown without its list brackets
                final StopLineItem item = new StopLineItem(
                        line.lineName,
                        line.fileName,
                        UtilsCommon.formatName(lineDetails.name),
                        UtilsCommon.formatName(line.direction),
                        model.linesByKey.get(line.fileName).favorite, stopTimes.times[0].toString().replaceAll("\\[", "").replaceAll("\\]", ""),
                        UtilsCommon.colorForLevel(colorLevel), SettingsLauncher.findIndexByLine(line.fileName));
                // With the bracket removal above, a times entry whose text is "[5, 17]" would show
                // as "5, 17".
                lineItems.add(item);
            }
        }

        // The adapter is set even when no rows were built, so the list shows empty rather than
        // stale.
        linesListView.setAdapter(new StopLineAdapter());
    }


    /**
     * Mirrors loadTransitStopLines for the favourites model: the same bounds check and reset of
     * lineItems, but the rows come from pattern departures instead of a stop schedule.
     */
    public final void loadFavoriteStopLines()
    {
        FavoritesListModel model =
                JaltevikApp.getTr2Model();

        if(model.getDisplayedStops().size() > stopIndex) {
            // The displayed stop at stopIndex gives the model's own stopIndex, which selects the
            // departures.
            List<PatternInfo> departures = model.getDeparturesForStop(model.getDisplayedStops().get(stopIndex).stopIndex);
            lineItems = new ArrayList<StopLineItem>();
            // Read from MainActivity and passed to the formatter for every row of this stop.
            boolean oneTimeTable = MainActivity.getInstance().isUnderscoreEnabled();
            for (PatternInfo pattern : departures) {
                // The formatted entry supplies the departure text from columns[1] and the colour
                // level from colorId.
                ScheduleText.Entry odjazdy = StopScheduleFormatter.format(pattern, model.getDayType(), model.getMinute(), oneTimeTable);
                final LineInfo lineDetails = pattern.line;
                // the departure row is shown without its list brackets
                StopLineItem item = new StopLineItem(
                        lineDetails.number,
                        "",
                        UtilsCommon.formatName(lineDetails.number),
                        UtilsCommon.formatName(lineDetails.details),
                        lineDetails.favorite,
                        odjazdy.columns[1].toString().replaceAll("\\[", "").replaceAll("\\]", ""),
                        UtilsCommon.colorForLevel(odjazdy.colorId),
                        model.findLinePositionById(lineDetails.getDirectionId()));
                lineItems.add(item);
            }
        }

        linesListView.setAdapter(new StopLineAdapter());
    }




/**
 * The order matters: the layout comes before any findViewById, the list and its listener come
 * before data is attached, and loading comes last because it needs stopIndex from the extras and
 * linesListView.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    setContentView(MainActivity.appInverted ? R.layout.stoplines_layout : R.layout.stoplines_layout_dark);
    ThemeHelper.applyTheme(this);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    linesListView = findViewById(R.id.stoplines_lv_lines);
    linesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                             @Override
                                             public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                 Intent detailsIntent = new Intent(StopLinesActivity.this, BusDetailsStopTimetableActivity.class);
                                                 final StopLineAdapter adapter = (StopLineAdapter)adapterView.getAdapter();
                                                 StopLineItem item = adapter.getItem(i);
                                                 // This passes the item's stored index, not the row
                                                 // position: the line's place among the shown lines
                                                 // (findIndexByLine / findLinePositionById).
                                                 int lineIndex = item.index;
                                                 detailsIntent.putExtra("busIdx", lineIndex);
                                                 // Tells the details screen that it was opened from a
                                                 // stop's line list.
                                                 detailsIntent.putExtra("busStopView", true);

                                                 // The two modes send different extras: favourites
                                                 // mode sends ids, and transit mode sends names plus
                                                 // the row position.
                                                 if (favoritesMode) {
                                                     ArrayList<LineInfo> lines = JaltevikApp.getTr2Model().getDisplayedLines();
                                                     // A lineIndex at or past the end of the line list falls
                                                     // back to the last entry rather than indexing out of
                                                     // range. With 3 entries, lineIndex 5 uses entry 2.
                                                     int lineId = lineIndex < lines.size() ? lines.get(lineIndex).getDirectionId() : lines.get(lines.size() - 1).getDirectionId();
                                                     int stopNr;
                                                     int stopSlupekNr;
                                                     // Without a favourite stop, the stop is taken from
                                                     // the chosen line's stops array at the row position
                                                     // i.
                                                     if(favoriteStop == null) {
                                                         stopNr = JaltevikApp.getTr2Model().getDisplayedLines().get(lineIndex).stops[i].getPermanentId();
                                                         stopSlupekNr = JaltevikApp.getTr2Model().getDisplayedLines().get(lineIndex).stops[i].stopIndex;
                                                     } else {
                                                         // With a favourite stop, its own ids are used
                                                         // whatever row was tapped.
                                                         stopNr = favoriteStop.getPermanentId();
                                                         stopSlupekNr = favoriteStop.stopIndex;
                                                     }
                                                     detailsIntent.putExtra("pat", lineId);
                                                     detailsIntent.putExtra("stop", stopNr);
                                                     // -1: the stop's own place in the line (the row
                                                     // number i counts this stop's lines, not stops).
                                                     detailsIntent.putExtra("numerwpatternie", -1);
                                                     detailsIntent.putExtra("nrslupkanaliscie", stopSlupekNr);
                                                     detailsIntent.putExtra("stopNr", stopIndex);
                                                 } else {
                                                     // The details screen in this mode identifies the
                                                     // line by name and direction text, and the stop by
                                                     // name.
                                                     final String stopName = stopRecord.name;
                                                     final String liniaName1 = item.lineName;
                                                     final String liniaName2 = item.direction;

                                                     JaltevikApp.logMessage("BusList calling OdjazdyTableAdapter " + liniaName1 + " " + liniaName2 + " " + stopName);


                                                     detailsIntent.putExtra("liniaName1", liniaName1);
                                                     detailsIntent.putExtra("liniaName2", liniaName2);
                                                     detailsIntent.putExtra("stopName", stopName);
                                                     detailsIntent.putExtra("stopNr", stopIndex);
                                                     // The row position within this stop's list, unlike
                                                     // busIdx, which carries the item's stored index.
                                                     detailsIntent.putExtra("childNumber", i);
                                                 }

                                                 startActivity(detailsIntent);
                                             }
                                         });
Intent intent = getIntent();
        // The mode depends only on the runtime type of the city model and decides every branch
        // below, in the click handler and in the menu.
        if (JaltevikApp.getCityModel() instanceof FavoritesListModel) {
            favoritesMode = true;
        }
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A missing extra leaves -1, which skips the stop lookup, so the toolbar keeps the
            // title from the layout.
            stopIndex = bundle.getInt("stopNr", -1);
            if (stopIndex >= 0) {
                if (favoritesMode) {
                    // In favourites mode stopIndex indexes the displayed stops; in transit mode it
                    // indexes filteredStops.
                    favoriteStop = JaltevikApp.getTr2Model().getDisplayedStops().get(stopIndex);
                    if (favoriteStop != null) {
                        toolbar.setTitle(UtilsCommon.formatName(favoriteStop.getName()));
                    }
                } else {
                    stopRecord = JaltevikApp.getTransitDataModel().filteredStops.get(stopIndex);
                    if (stopRecord != null) {
                        toolbar.setTitle(UtilsCommon.formatName(stopRecord.name));
                    }
                }
            }
        }
        // This runs whether or not a stop was found; each load method applies its own bounds
        // check.
        if (favoritesMode) {
            loadFavoriteStopLines();
        } else {
            loadTransitStopLines();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_stop_lines, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Most cases break and fall through to the super call; the favourite case returns true
     * directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            default:
                break;
            case R.id.action_share:
                JaltevikApp.logMessage("Stoplist shareListener");
                // The shared text is only the stop description from the city model.
                String shareBody = getStopName(stopIndex);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

                startActivity(Intent.createChooser(sharingIntent, getString(R.string.label_chooser_share_departure)));
                break;
            case R.id.action_copy:
                JaltevikApp.logMessage("Stoplist Kopiuj");
                String stopName = getStopName(stopIndex);
                Toast.makeText(this, R.string.toast_copied, Toast.LENGTH_SHORT).show();
                // Uses the text clipboard service obtained through MainActivity's instance.
                ClipboardManager myClipboard = (ClipboardManager) MainActivity.getInstance().getSystemService(CLIPBOARD_SERVICE);
                myClipboard.setText(stopName);
                break;
            case android.R.id.home:
                ThemeHelper.applyTheme(this);
                finish();
                break;
            case R.id.action_favorite:
                // The icon is set from the state before the toggle, so a current favourite gets
                // the outline icon and is then removed. The toast appears only when the stop is
                // being added.
                if(JaltevikApp.getCityModel().isStopFavorite(stopIndex)) {
                    item.setIcon(R.drawable.ic_menu_ulubione_white);
                } else {
                    item.setIcon(R.drawable.ic_menu_ulubione_white_full);
                    Toast.makeText(this, R.string.toast_stop_added_to_favorites, Toast.LENGTH_SHORT).show();
                }
                JaltevikApp.getCityModel().toggleVisibleStop(stopIndex);
                return true;
            case R.id.action_as_rout_start:
                JaltevikApp.logMessage("Stoplist poczatek");
                // true marks the route start and false the route end; the activity then closes.
                SettingsLauncher.setRouteMarker(JaltevikApp.getCityModel(), stopIndex, true);
                finish();
                break;
            case R.id.action_as_rout_finish:
                JaltevikApp.logMessage("Stoplist koniec");
                SettingsLauncher.setRouteMarker(JaltevikApp.getCityModel(), stopIndex, false);
                finish();
                break;
            case R.id.action_show_on_map:
                SettingsLauncher.showOnMap(JaltevikApp.getCityModel(), stopIndex);
                break;
            case R.id.action_add_to_big_widget:
                // The stop id comes from the favourites model or from the filtered transit stop,
                // depending on the mode.
                SettingsLauncher.addToWidget(TransAppWidgetProviderCommon.getWidgetIds(this, TransAppWidgetProviderLarge.class), favoritesMode ?
                        JaltevikApp.getTr2Model().getStopIdAt(stopIndex)
                        : JaltevikApp.getTransitDataModel().filteredStops.get(stopIndex
                ).id, this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Any exception from the favourite lookup is swallowed, leaving the icon unchanged, and
        // the menu is still shown.
        MenuItem favoriteMenu = menu.findItem(R.id.action_favorite);
        try {
            if(JaltevikApp.getCityModel().isStopFavorite(stopIndex)) {
                favoriteMenu.setIcon(R.drawable.ic_menu_ulubione_white_full);
            } else {
                favoriteMenu.setIcon(R.drawable.ic_menu_ulubione_white);
            }
        } catch(Exception ex) {

        }

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Forces onPrepareOptionsMenu to run again, so the favourite icon is recomputed each time
        // the activity returns to the foreground.
        invalidateOptionsMenu();
    }
}
