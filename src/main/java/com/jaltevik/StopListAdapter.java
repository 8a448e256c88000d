/*
 * Fills the TR1 stop picker from the transit model. The constructor seeds the checked names from
 * the intent; filter narrows the chosen list to the group's stops and to names matching the text,
 * keeping the model's order. getView binds each row and keeps checked in step with the box the
 * user changes. newRow and bindRow are static so the TR2 picker builds identical rows.
 */
package com.jaltevik;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jaltevik.trcommon.UtilsCommon;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The rows of the TR1 stop picker: the city's stops (its favourite stops in favourite mode, those
 * of a group when one is given) whose name matches the filter. In multi mode each row has a check
 * box; the stops named in the picker's "group_stops_names" extra start checked, and a box the
 * picker checks or clears is remembered for the row's stop.
 */
public class StopListAdapter extends BaseAdapter {
    public final Activity activity;
    public final boolean multi;
    public final boolean favorite;
    public final StopGroup2 group;
    public final HashSet<String> checked = new HashSet<String>();
    public ArrayList<BusStop> shown = new ArrayList<BusStop>();

    public StopListAdapter(Activity activity, boolean multi, StopGroup2 group, boolean favorite) {
        this.activity = activity;
        this.multi = multi;
        this.group = group;
        this.favorite = favorite;
        // Names arrive as an ArrayList extra; without one no box starts checked.
        ArrayList<String> names = activity.getIntent().getStringArrayListExtra("group_stops_names");
        if (names != null) {
            checked.addAll(names);
        }
    }

    /** Shows the stops whose name (or its form without Polish letters) holds the text. */
    public void filter(String text) {
        TransitDataModel model = JaltevikApp.getTransitDataModel();
        // Transliterated and lowercased so a query without Polish letters can match searchText.
        String query = UtilsCommon.transliterate(text).toLowerCase();
        ArrayList<BusStop> result = new ArrayList<BusStop>();
        // Favourite mode searches model.favoriteStops, otherwise all model.stops, in the model's
        // own order.
        for (BusStop stop : favorite ? model.favoriteStops : model.stops) {
            // With a group, only stops whose exact name is in it pass; then the name must hold the
            // text ignoring case or searchText hold the query.
            if ((group == null || group.stopNames.contains(stop.name))
                    && (stop.name.toLowerCase().contains(text.toLowerCase()) || stop.searchText().contains(query))) {
                result.add(stop);
            }
        }
        // Replaces the list rather than changing it, then asks the view to redraw.
        shown = result;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public BusStop getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled: a convertView keeps the holder set by newRow as its tag.
            convertView = newRow(activity, parent);
        }
        final LineViewHolder holder = (LineViewHolder) convertView.getTag();
        final BusStop stop = shown.get(position);
        bindRow(holder, stop.name, null, stop.favorite, multi);
        // The recycled box still carries the listener of its previous stop; clearing it first
        // stops setChecked from writing that state into the wrong stop's name.
        holder.checkButton.setOnCheckedChangeListener(null);
        holder.checkButton.setChecked(checked.contains(stop.name));
        // Changes follow the stop name, not the position, so they survive filtering.
        holder.checkButton.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                checked.add(stop.name);
            } else {
                checked.remove(stop.name);
            }
        });
        return convertView;
    }

    /** A choose_stop_item row, light or dark as the app is set, with its LineViewHolder as tag. */
    public static View newRow(Context context, ViewGroup parent) {
        // The app-invert preference, true unless set, picks the light layout.
        boolean light = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.prefs_appinvert), true);
        View row = LayoutInflater.from(context).inflate(light ? R.layout.choose_stop_item : R.layout.choose_stop_item_dark,
                parent, false);
        // The holder keeps the six views so binding does not search the row again.
        row.setTag(new LineViewHolder(row.findViewById(R.id.csi_tv_bus_name),
                row.findViewById(R.id.csi_tv_stop_name), row.findViewById(R.id.csi_tv_lines),
                row.findViewById(R.id.csi_iv_icon), row.findViewById(R.id.csi_rb_check),
                row.findViewById(R.id.csi_cb_check)));
        return row;
    }

    /** A stop row: its name, the lines calling there (when known), a green dot for a favourite. */
    public static void bindRow(LineViewHolder holder, String name, String lines, boolean favorite, boolean multi) {
        holder.busNameView.setVisibility(View.GONE);
        holder.stopNameView.setText(UtilsCommon.formatName(name));
        // A null lines text hides the line row; TR1 rows always pass null.
        holder.linesView.setVisibility(lines == null ? View.GONE : View.VISIBLE);
        holder.linesView.setText(lines);
        holder.iconView.setImageResource(favorite ? R.drawable.kropka_linie_zielona : R.drawable.kropka_linie_niebieska);
        holder.altCheckButton.setVisibility(View.GONE);
        // The check box shows only in multi mode; the round button is always hidden.
        holder.checkButton.setVisibility(multi ? View.VISIBLE : View.GONE);
    }
}
