/*
 * Shows the active model's visible stops in the stops tab, reading names and favourite state from
 * the model by position. count is cached and refreshed in notifyDataSetChanged, so any change of
 * the model must go through that call for the list to see it. getStopName picks the TR2 or TR1
 * model by the launcher setting; the star toggles a favourite through the city model.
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
 * The rows of the stops tab: the stops the active model shows (its filtered list), each with a
 * star that adds it to or removes it from the favourites. Positions are those the stop screen
 * takes as stopNr.
 */
public class StopListAdapter2 extends BaseAdapter {
    public final Context context;
    /** The light layouts, as MainActivity.appInverted (the same preference). */
    public final boolean light;
    public int count;

    public StopListAdapter2(Context context) {
        this.context = context;
        // Read once here; a changed preference only takes effect in a new adapter.
        light = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.prefs_appinvert), true);
        count = readCount();
    }

    /**
     * Zero when no city model is loaded, giving an empty list.
     */
    public static int readCount() {
        CityDataHandler provider = JaltevikApp.getCityModel();
        return provider == null ? 0 : provider.getVisibleStopCount();
    }

    /** Takes the model's current stops. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The count must be read before super notifies, so the view asks for the new number of
        // rows.
        count = readCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getStopName(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static String getStopName(int position) {
        // TR2 names come from the TR2 model by position; TR1 names from the transit model's
        // filteredStops at the same position.
        if (SettingsLauncher.isTr2()) {
            return JaltevikApp.getTr2Model().getStopName(position);
        }
        return JaltevikApp.getTransitDataModel().filteredStops.get(position).name;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout is chosen by the light flag read in the constructor.
            convertView = LayoutInflater.from(context).inflate(light ? R.layout.stop_list_adapter2_item
                    : R.layout.stop_list_adapter2_item_dark, parent, false);
        }
        TextView name = convertView.findViewById(R.id.stop_list_adapter2_tv_name);
        TextView star = convertView.findViewById(R.id.stop_list_adapter2_tv_favorite);
        CityDataHandler provider = JaltevikApp.getCityModel();
        // the model may have fewer stops than the list last heard of, until its change arrives
        if (position >= provider.getVisibleStopCount()) {
            name.setText("");
            star.setText("");
            return convertView;
        }
        name.setText(UtilsCommon.formatName(getStopName(position)));
        showStar(star, provider.isStopFavorite(position));
        // Toggles the stop by position in the city model, then redraws, reading the count again
        // since favourites can change what is shown.
        star.setOnClickListener(v -> {
            provider.toggleVisibleStop(position);
            notifyDataSetChanged();
        });
        return convertView;
    }

    /** A filled orange star for a favourite, an outlined grey one otherwise. */
    public static void showStar(TextView star, boolean favorite) {
        Context context = star.getContext();
        // Texts and colours come from resources, so the star is a character whose colour marks the
        // state.
        star.setText(favorite ? R.string.tabs_favorite_on : R.string.tabs_favorite_off);
        star.setTextColor(context.getResources().getColor(favorite ? R.color.material_darek_orange
                : R.color.material_darek_glowny2_szary));
    }
}
