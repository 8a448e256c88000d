/*
 * A ListView adapter that reads every row from the city model JaltevikApp holds when the row is
 * bound. It caches the model's line count and reads it again only in notifyDataSetChanged, so the
 * list's size follows the model only after a notification, and getView copes with rows the model
 * no longer has. Rows are inflated in the light or dark layout chosen once, when the adapter is
 * made.
 */
package com.jaltevik;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltevik.trcommon.UtilsCommon;

/**
 * The rows of the lines tab: the line directions the active model shows (its filtered list), each
 * with its route and a star that adds it to or removes it from the favourites. Positions are
 * those the line screen takes as busIdx.
 */
public class BusLineAdapter extends BaseAdapter {
    public final Context context;
    /** The light layouts, as MainActivity.appInverted (the same preference). */
    public final boolean light;
    public int count;

    public BusLineAdapter(Context context) {
        this.context = context;
        // Light when the preference is missing, since the default is true; it is read only once,
        // so a later change needs a new adapter.
        light = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.prefs_appinvert), true);
        count = readCount();
    }

    public static int readCount() {
        CityDataHandler provider = JaltevikApp.getCityModel();
        // No model yet counts as zero lines, which gives an empty list.
        return provider == null ? 0 : provider.getLineCount();
    }

    @Override
    public void notifyDataSetChanged() {
        // The count is read again before the base class notifies, so getCount already gives the
        // new size when the list asks.
        count = readCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return JaltevikApp.getCityModel().getLineName(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old texts and click listener, so each of them is set again
        // below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(light ? R.layout.bus_line_adapter_item
                    : R.layout.bus_line_adapter_item_dark, parent, false);
        }
        TextView name = convertView.findViewById(R.id.bus_line_adapter_tv_name);
        TextView route = convertView.findViewById(R.id.bus_line_adapter_tv_route);
        TextView star = convertView.findViewById(R.id.bus_line_adapter_tv_favorite);
        CityDataHandler provider = JaltevikApp.getCityModel();
        // the model may have fewer lines than the list last heard of, until its change arrives
        if (position >= provider.getLineCount()) {
            name.setText("");
            route.setText("");
            star.setText("");
            return convertView;
        }
        name.setText(UtilsCommon.formatName(provider.getLineName(position)));
        route.setText(UtilsCommon.formatName(provider.getLineRoute(position)));
        StopListAdapter2.showStar(star, provider.isLineFavorite(position));
        // The click uses the model and position of this binding, then refreshes the count and the
        // rows so the new star shows.
        star.setOnClickListener(v -> {
            provider.toggleLineFavorite(position);
            notifyDataSetChanged();
        });
        return convertView;
    }
}
