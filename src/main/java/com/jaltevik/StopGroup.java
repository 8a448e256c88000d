/*
 * Keeps a TR2 group's stops as two parallel public lists, permanent ids and minutes. addStop
 * appends to both, so index i names the same stop in each; code that edits the lists directly must
 * keep their lengths equal. Names come from model.stopLookup by permanent id. create gives an
 * editor a copy whose lists can change freely.
 */
package com.jaltevik;

import java.util.ArrayList;

/**
 * A TR2 stop group (tables grupa and elementgrupyv2): stops given by permanent id, each with the
 * minutes it takes to reach it. stopIds and stopMinutes run in parallel.
 */
public class StopGroup {
    /** The minutes to reach a stop just added to a group, until the user sets them. */
    public static final int DEFAULT_MINUTES = 0;

    public String name;
    public int id;
    public final FavoritesListModel model;
    public ArrayList<Integer> stopIds = new ArrayList<Integer>();
    public ArrayList<Integer> stopMinutes = new ArrayList<Integer>();

    public StopGroup(String name, int id, FavoritesListModel model) {
        this.name = name;
        this.id = id;
        this.model = model;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** A copy with its own stop lists, which an editor changes without touching the original. */
    public static StopGroup create(StopGroup group) {
        // The copy shares the model but gets new lists filled with the same values, so adding or
        // removing on it leaves the original's lists as they were.
        StopGroup copy = new StopGroup(group.name, group.id, group.model);
        copy.stopIds.addAll(group.stopIds);
        copy.stopMinutes.addAll(group.stopMinutes);
        return copy;
    }

    public void addStop(int stopId, int minutes) {
        // Both lists grow together; getStopName and readers of stopMinutes rely on index i meaning
        // the same stop in each.
        stopIds.add(stopId);
        stopMinutes.add(minutes);
    }

    public void addStopWithDefaultTime(int stopId) {
        addStop(stopId, DEFAULT_MINUTES);
    }

    public boolean containsStop(int stopId) {
        // The int is boxed and compared by value, so a matching id anywhere in the list counts.
        return stopIds.contains(stopId);
    }

    /** The stop names, comma-separated, as the group list shows them. */
    public String getStopsText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < stopIds.size(); i++) {
            // Separator only between names: three stops give "A, B, C".
            if (i > 0) text.append(", ");
            text.append(getStopName(i));
        }
        return text.toString();
    }

    /** The name of the group's i-th stop. */
    public String getStopName(int i) {
        // The permanent id must be a key of model.stopLookup for this to return a name.
        return model.stopLookup.get(stopIds.get(i)).getName();
    }
}
