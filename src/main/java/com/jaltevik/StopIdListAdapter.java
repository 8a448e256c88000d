/*
 * Fills the TR2 stop picker from the TR2 model. filter gathers either the favourite stops or the
 * first stopCount entries of model.stops under the model's stopsLock, keeps those whose name
 * matches, sorts them by Polish name and swaps them in as the shown list. getView builds rows with
 * StopListAdapter's shared row helpers and sets each check box from the selected id set, which
 * belongs to the picker; this adapter only reads it.
 */
package com.jaltevik;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The rows of the TR2 stop picker: the city's stops by name (its favourite stops in favourite
 * mode) whose name matches the filter, each with the lines calling there. In multi mode a row's
 * box is checked while its stop's permanent id is in the picker's set of chosen ids.
 */
public class StopIdListAdapter extends BaseAdapter {
    public final Activity activity;
    public final boolean multi;
    public final boolean favorite;
    public final HashSet<Integer> selected;
    public ArrayList<LineFinder> shown = new ArrayList<LineFinder>();

    public StopIdListAdapter(Activity activity, boolean multi, HashSet<Integer> selected, boolean favorite) {
        this.activity = activity;
        this.multi = multi;
        this.selected = selected;
        this.favorite = favorite;
    }

    /** Shows the stops whose name (or its form without Polish letters) holds the text. */
    public void filter(String text) {
        FavoritesListModel model = JaltevikApp.getTr2Model();
        // The search form of the text, compared with each stop's search name so a query typed
        // without Polish letters still matches.
        String query = model.transformSearch(text);
        ArrayList<LineFinder> result = new ArrayList<LineFinder>();
        // Stops are read under stopsLock so the list cannot change while it is copied and matched.
        synchronized (model.stopsLock) {
            ArrayList<LineFinder> all = new ArrayList<LineFinder>();
            if (favorite) {
                all.addAll(model.getFavoriteStops());
            } else {
                // Only the first stopCount entries of model.stops are real stops.
                for (int i = 0; i < model.stopCount; i++) {
                    all.add(model.stops[i]);
                }
            }
            for (LineFinder stop : all) {
                // Matches if the plain name holds the text, ignoring case, or the search name
                // holds the transformed query; an empty text matches every stop.
                if (stop.getName().toLowerCase().contains(text.toLowerCase()) || stop.getSearchName().contains(query)) {
                    result.add(stop);
                }
            }
        }
        // Sorted after the lock is released, on the local list, before it replaces shown.
        FavoritesListModel.sortByPolishName(result);
        // A new list replaces the old one instead of changing it, then the view is told to redraw.
        shown = result;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public LineFinder getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions stand for ids, so ids are only valid until the next filter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = StopListAdapter.newRow(activity, parent);
        }
        LineViewHolder holder = (LineViewHolder) convertView.getTag();
        LineFinder stop = shown.get(position);
        // Line numbers are deduplicated in pattern order, so patterns of 5, 5 and 12 show "5, 12".
        ArrayList<String> lines = new ArrayList<String>();
        for (PatternInfo pattern : stop.patterns) {
            if (!lines.contains(pattern.line.number)) {
                lines.add(pattern.line.number);
            }
        }
        StopListAdapter.bindRow(holder, stop.getName(), TextUtils.join(", ", lines), stop.favorite, multi);
        // Set after bindRow on every bind, so a recycled row never keeps the previous stop's
        // state.
        holder.checkButton.setChecked(selected.contains(stop.getPermanentId()));
        return convertView;
    }
}
