/*
 * Backs the nearest-stops ListView. It reads stop names from the active model through
 * StopListAdapter2, and reads distances from the TR1 or TR2 model, whichever
 * SettingsLauncher.isTr2 selects. The row count is cached in count, taken at construction and
 * again on each notifyDataSetChanged, so the list sees new stops only after that call. Rows past
 * the model's current count are drawn blank.
 */
package com.jaltevik;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltevik.trcommon.UtilsCommon;

import java.text.DecimalFormat;

/**
 * The rows of the nearest-stops screen: the stops the active model shows, which after a location
 * is given are all of them, nearest first, each with its distance. Positions are those the stop
 * screen takes as stopNr.
 */
public class GpsStopListAdapter extends BaseAdapter {
    public final Activity activity;
    /** The light layouts, as MainActivity.appInverted (the same preference). */
    public final boolean light;
    /**
     * Kept so that getCount stays steady between notifications; it is refreshed only in the
     * constructor and in notifyDataSetChanged.
     */
    public int count;

    public GpsStopListAdapter(Activity activity) {
        this.activity = activity;
        light = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.prefs_appinvert), true);
        count = StopListAdapter2.readCount();
    }

    @Override
    public void notifyDataSetChanged() {
        // The count is read again before the base class notifies, so the list already has the new
        // size when it redraws.
        count = StopListAdapter2.readCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return StopListAdapter2.getStopName(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Metres from the last location; Integer.MAX_VALUE when not known. */
    public static int getDistance(int position) {
        if (SettingsLauncher.isTr2()) {
            // In TR2 the displayed-stops element is cast to BaseStop to get its distance. The TR1
            // branch reads filteredStops, so in both cases positions index what is shown now.
            return ((BaseStop) JaltevikApp.getTr2Model().getDisplayedStops().get(position)).distance;
        }
        return JaltevikApp.getTransitDataModel().filteredStops.get(position).distance;
    }

    /** "350 m" below a kilometre, "1,2 km" from there; nothing when not known. */
    public static String formatDistance(int metres) {
        if (metres == Integer.MAX_VALUE) {
            return "";
        }
        // 999 gives "999 m" and 1000 gives "1 km", because the pattern drops a zero decimal. 1250
        // gives 1.2 under DecimalFormat's default half-even rounding. The decimal separator
        // follows the default locale.
        return metres < 1000 ? metres + " m" : new DecimalFormat("#.# km").format(metres / 1000.0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // light is fixed for the adapter's whole life, so every recycled view comes from the
            // same layout.
            convertView = LayoutInflater.from(activity).inflate(light ? R.layout.gps_stop_list_adapter_item
                    : R.layout.gps_stop_list_adapter_item_dark, parent, false);
        }
        TextView name = convertView.findViewById(R.id.gps_stop_list_adapter_tv_name);
        TextView distance = convertView.findViewById(R.id.gps_stop_list_adapter_tv_distance);
        // the model may have fewer stops than the list last heard of, until its change arrives
        if (position >= StopListAdapter2.readCount()) {
            name.setText("");
            distance.setText("");
            return convertView;
        }
        name.setText(UtilsCommon.formatName(StopListAdapter2.getStopName(position)));
        distance.setText(formatDistance(getDistance(position)));
        return convertView;
    }
}
