/*
 * Shows the favourites of whichever city model JaltevikApp holds at the moment, in one
 * RecyclerView made of three blocks in a row: lines, then stops, then routes. The counts are read
 * from the model each time they are needed. A position is split into a block and an index inside
 * it by subtracting the counts of the blocks before it. Lines and stops open their screens through
 * static helpers that clear the model's filter and map the favourite index to a list position.
 * Routes go to whatever routeListener is set. refresh only notifies the view, because the data
 * lives in the model.
 */
package com.jaltevik;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltevik.trcommon.UtilsCommon;

/**
 * The favourites tab: the active model's favourite lines, then its favourite stops, then its
 * favourite routes. A line opens the line screen and a stop the stop screen (both started by
 * class name, at the position the unfiltered lists give them); a route goes to routeListener.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.Holder> {

    /** Takes the tapped favourite route (its index among the favourite routes) to the planner. */
    public interface RouteListener {
        void onRouteSelected(int index);
    }

    public RouteListener routeListener;

    /**
     * Each count is zero while no city model is set, so the list stays empty until a city is
     * loaded.
     */
    public static int lineCount() {
        CityDataHandler provider = JaltevikApp.getCityModel();
        return provider == null ? 0 : provider.getFavoriteLineCount();
    }

    public static int stopCount() {
        CityDataHandler provider = JaltevikApp.getCityModel();
        return provider == null ? 0 : provider.favoriteStopCount();
    }

    public static int routeCount() {
        CityDataHandler provider = JaltevikApp.getCityModel();
        return provider == null ? 0 : provider.getFavoriteTrackCount();
    }

    /** Takes the model's current favourites. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Positions 0 to lines-1 are lines, the next block of positions are stops, and the rest
        // are routes. With 2 lines, 3 stops and 1 route, position 4 is stop index 2 and position 5
        // is route index 0.
        return lineCount() + stopCount() + routeCount();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // the light layouts, as MainActivity.appInverted (the same preference)
        boolean light = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.prefs_appinvert), true);
        // The preference defaults to true, so the light layout is used until the user changes it.
        return new Holder(LayoutInflater.from(context).inflate(light ? R.layout.favorites_adapter_item
                : R.layout.favorites_adapter_item_dark, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        CityDataHandler provider = JaltevikApp.getCityModel();
        Context context = holder.itemView.getContext();
        String arrow = " " + context.getString(R.string.symbol_arrow) + " ";
        // The counts are read again on every bind, so the split matches the model as it is when
        // the row is bound.
        int lines = lineCount();
        int stops = stopCount();
        if (position < lines) {
            FavoriteLineInfo info = provider.getFavoriteLineInfo(position);
            holder.show(R.drawable.ic_tab_line, info.name, UtilsCommon.formatName(info.from) + arrow + UtilsCommon.formatName(info.to));
            // The lambda captures the position as it was at bind time, so a tap opens the
            // favourite the row showed then.
            holder.itemView.setOnClickListener(v -> openLine(context, position));
        } else if (position < lines + stops) {
            final int index = position - lines;
            // Stops and routes pass a null detail, which hides the details line (see Holder.show).
            holder.show(R.drawable.ic_tab_stop, UtilsCommon.formatName(provider.getFavoriteStopName(index)), null);
            holder.itemView.setOnClickListener(v -> openStop(context, index));
        } else {
            final int index = position - lines - stops;
            // The two ends are shown in order, ends[0] then the arrow then ends[1], each passed
            // through formatName.
            String[] ends = provider.getFavoriteTrackText(index);
            holder.show(R.drawable.ic_tab_rout, UtilsCommon.formatName(ends[0]) + arrow + UtilsCommon.formatName(ends[1]), null);
            holder.itemView.setOnClickListener(v -> {
                // A tap made before a listener is set does nothing.
                if (routeListener != null) {
                    routeListener.onRouteSelected(index);
                }
            });
        }
    }

    /** Opens the line screen for the favourite line, with the line filter cleared. */
    public static void openLine(Context context, int index) {
        CityDataHandler provider = JaltevikApp.getCityModel();
        // The filter is cleared before the lookup, so the index is mapped with no filter in force.
        provider.setLineFilter("");
        int busIdx = provider.indexOfFavoriteLine(index);
        // A negative result opens no screen.
        if (busIdx >= 0) {
            // The activity is named by a string, so renaming or moving that class shows up only at
            // run time.
            context.startActivity(new Intent().setClassName(context, "com.jaltevik.buslist.BusDetailsActivity")
                    .putExtra("busIdx", busIdx));
        }
    }

    /** Opens the stop screen for the favourite stop, with the stop filter cleared. */
    public static void openStop(Context context, int index) {
        CityDataHandler provider = JaltevikApp.getCityModel();
        provider.setStopFilter("");
        int stopNr = provider.indexOfFavoriteStop(index);
        if (stopNr >= 0) {
            context.startActivity(new Intent().setClassName(context, "com.jaltevik.activities.StopLinesActivity")
                    .putExtra("stopNr", stopNr));
        }
    }

    /**
     * Looks up the row's three views once, when the holder is created, so binding doesn't search
     * the layout again.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;
        public final TextView details;

        public Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.favorites_adapter_iv_icon);
            name = itemView.findViewById(R.id.favorites_adapter_tv_name);
            details = itemView.findViewById(R.id.favorites_adapter_tv_details);
        }

        public void show(int iconId, String text, String detailText) {
            icon.setImageResource(iconId);
            name.setText(text);
            details.setText(detailText);
            // A null detail hides the second line entirely (GONE, with no space kept). Any other
            // text, even an empty one, shows it.
            details.setVisibility(detailText == null ? View.GONE : View.VISIBLE);
        }
    }
}
