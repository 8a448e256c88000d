/*
 * Offers the kinds of place that can be a route's start or finish, and reports the chosen kind
 * back through the result code alone. onCreate builds the options from what the current city model
 * and app state allow. OptionAdapter renders them. The item click maps the chosen option's kind
 * plus pickStart to a result code and then finishes. The static accessors let the inner adapter
 * read the activity's state.
 */
package com.jaltevik.tracks;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.DebugLog;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.R;
import com.jaltevik.ThemeHelper;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ChooseTrackStartStopActivity extends AppCompatActivity
{

    /**
     * One list row: a kind from 0 to 5 that selects the result code, plus string and drawable
     * resources for its label and icon.
     */
    public static class StopOption
    {

        public int iconRes;

        public int kind;

        public int labelRes;

        public StopOption(int kind, int labelStringResource, int iconResource) {
            this.kind = kind;
            this.labelRes = labelStringResource;
            this.iconRes = iconResource;
        }

        public static int getKind(StopOption s) {
            return s.kind;
        }

        public static int getIconRes(StopOption s) {
            return s.iconRes;
        }

        public static int getLabelRes(StopOption s) {
            return s.labelRes;
        }
    }

    /**
     * Built once in onCreate. A row is added only when its condition holds, so a kind's position
     * in the list can differ from its kind number.
     */
    public List<StopOption> options;

    public boolean pickStart = true;

    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MainActivity.appInverted ? R.layout.choose_track_start_stop : R.layout.choose_track_start_stop_dark);
        ThemeHelper.applyTheme(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // getExtras() has no null check, so the caller must send extras; without "pick_start" the
        // start is assumed. The flag affects the title and the result codes.
        pickStart = extras.getBoolean("pick_start", true);

        toolbar.setTitle(pickStart ? R.string.label_track_start : R.string.label_track_finish);

        int favCount = JaltevikApp.getCityModel().favoriteStopCount();
        int groupCount = JaltevikApp.getCityModel().getGroupCount();
        options = new ArrayList<>();

        // Kind 0 is always offered. Kinds 1 and 2 appear only when the model has favourite stops
        // or groups, and kind 3 only when the model is a FavoritesListModel.
        options.add(new StopOption(0, R.string.label_track_place_kind_stop,R.drawable.ic_trasa_01_przystanek));
        if (favCount > 0)
        {
            options.add(new StopOption(1, R.string.label_track_place_kind_fav_stop,R.drawable.ic_trasa_02_ulubiony));
        }
        if (groupCount > 0)
        {
            options.add(new StopOption(2, R.string.label_track_place_kind_stops_group,R.drawable.ic_trasa_03_grupy));
        }
        if(JaltevikApp.getCityModel() instanceof FavoritesListModel)
        {
            options.add(new StopOption(3, R.string.label_track_place_kind_location,R.drawable.ic_trasa_04_gps));
        }
        // Kinds 4 and 5 share one condition: hasGpsCoverage and DebugLog.isMapPlacesEnabled must
        // both return true. MainActivity.getInstance() must be non-null here.
        if(MainActivity.getInstance().hasGpsCoverage() && DebugLog.isMapPlacesEnabled(getApplicationContext()))
        {
            {
                options.add(new StopOption(4, R.string.label_track_place_kind_map,R.drawable.ic_trasa_05_mapa));
            }
        }
        if(MainActivity.getInstance().hasGpsCoverage() && DebugLog.isMapPlacesEnabled(getApplicationContext()))
        {
            {
                options.add(new StopOption(5, R.string.label_track_place_kind_address,R.drawable.ic_trasa_06_adres));
            }
        }


        listView = findViewById(R.id.ctss_lv);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new OptionAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The kind is read from the row rather than from the position, because rows are
                // optional. With no favourites but some groups, position 1 holds kind 2, which
                // sends 4 for a start or 5 for a finish.
                StopOption option = (StopOption) parent.getItemAtPosition(position);
                int optionKind = StopOption.getKind(option);
                // the result code depends on the chosen kind and on whether the start or the finish is picked
                switch (optionKind)
                {
                    // In every pair the finish code is the start code plus one. No Intent data is
                    // sent, so the caller sees only the code.
                    case 0:
                        setResult(pickStart ? 16 : 17);
                        break;
                    case 1:
                        setResult(pickStart ? 18 : 19);
                        break;
                    case 2:
                        setResult(pickStart ? 4 : 5);
                        break;
                    case 3:
                        setResult(pickStart ? 14 : 15);
                        break;
                    case 4:
                        setResult(pickStart ? 7 : 8);
                        break;
                    case 5:
                        setResult(pickStart ? 9 : 10);
                        break;
                }
                ((CheckedTextView) view.findViewById(R.id.ctss_tv_name)).setChecked(true);
                listView.setSelection(position);
                finish();
            }
        });
    }


    public static class OptionHolder
    {
        public CheckedTextView name;
        public ImageView icon;

        /**
         * If setting the typeface fails, for example with no MainActivity instance, the step is
         * skipped.
         */
        public OptionHolder(ImageView icon, CheckedTextView name)
        {
            this.icon = icon;
            this.name = name;
            try
            {
                name.setTypeface(MainActivity.getInstance().getTypeface());
            }
            catch (Exception ignored)
            {

            }
        }

        public static ImageView getIcon(OptionHolder o)
        {
            return o.icon;
        }

        public static CheckedTextView getName(OptionHolder o)
        {
            return o.name;
        }
    }
    public class OptionAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // Reads options through the static accessor on each call, so the count follows the
            // list built in onCreate.
            return ChooseTrackStartStopActivity.getOptions(ChooseTrackStartStopActivity.this).size();
        }

        @Override
        public StopOption getItem(int position)
        {
            return ChooseTrackStartStopActivity.getOptions(ChooseTrackStartStopActivity.this).get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the position; the click handler uses the row's kind instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            OptionHolder holder;
            // A new row view is inflated only when there is none to reuse, and its holder is kept
            // in the tag.
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(
                        MainActivity.appInverted ? R.layout.choose_track_start_stop_item : R.layout.choose_track_start_stop_item_dark,
                        parent,
                        false);
                holder = new OptionHolder((ImageView)convertView.findViewById(R.id.ctss_iv_icon), (CheckedTextView) convertView.findViewById(R.id.ctss_tv_name));
                convertView.setTag(holder);
            } else
            {
                holder = (OptionHolder) convertView.getTag();
            }
            // Icon and label are set on every call, since a reused view may still show another
            // option.
            StopOption option = ChooseTrackStartStopActivity.getOptions(ChooseTrackStartStopActivity.this).get(position);
            OptionHolder.getIcon(holder).setImageResource(StopOption.getIconRes(option));
            OptionHolder.getName(holder).setText(StopOption.getLabelRes(option));
            return convertView;
        }
    }
    public static List<StopOption> getOptions(ChooseTrackStartStopActivity t)
    {
        return t.options;
    }
    public static boolean isPickStart(ChooseTrackStartStopActivity t)
    {
        return t.pickStart;
    }
    public static ListView getListView(ChooseTrackStartStopActivity t)
    {
        return t.listView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Home finishes the activity, and the superclass then handles the item too.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
