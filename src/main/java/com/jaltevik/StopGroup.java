package com.jaltevik;

import java.util.ArrayList;

/**
 * A TR2 stop group (tables grupa and elementgrupyv2): stops given by permanent id, each with the
 * minutes it takes to reach it. stopIds and stopMinutes run in parallel.
 */
public class StopGroup {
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

    public void addStop(int stopId, int minutes) {
        stopIds.add(stopId);
        stopMinutes.add(minutes);
    }

    /** The name of the group's i-th stop. */
    public String getStopName(int i) {
        return model.stopLookup.get(stopIds.get(i)).getName();
    }
}
