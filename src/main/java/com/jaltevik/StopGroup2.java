/*
 * Keeps a TR1 group's stops as two parallel public lists, names and minutes. addElement appends to
 * both so index i stays aligned; direct edits of the lists must keep that. copyOf hands an editor
 * a group it can change without affecting the original. Stops are matched by their exact name,
 * with no id lookup.
 */
package com.jaltevik;

import java.util.ArrayList;

/**
 * A TR1 stop group (table grupa): stops given by name, each with the minutes it takes to reach
 * it. stopNames and stopMinutes run in parallel.
 */
public class StopGroup2 {
    public String name;
    public int id;
    public ArrayList<String> stopNames = new ArrayList<String>();
    public ArrayList<Integer> stopMinutes = new ArrayList<Integer>();

    public StopGroup2(String name, int id) {
        this.name = name;
        this.id = id;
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
    public static StopGroup2 copyOf(StopGroup2 group) {
        StopGroup2 copy = new StopGroup2(group.name, group.id);
        // New lists with the same entries; name and id are copied too.
        copy.stopNames.addAll(group.stopNames);
        copy.stopMinutes.addAll(group.stopMinutes);
        return copy;
    }

    public void addElement(String stopName, int minutes) {
        stopNames.add(stopName);
        stopMinutes.add(minutes);
    }

    /** Adds a stop with StopGroup.DEFAULT_MINUTES. */
    public void addStop(String stopName) {
        // Reuses the TR2 default so both kinds of group start a new stop at the same minutes.
        addElement(stopName, StopGroup.DEFAULT_MINUTES);
    }

    public boolean containsStop(String stopName) {
        // Exact, case-sensitive name match.
        return stopNames.contains(stopName);
    }

    /** The stop names, comma-separated, as the group list shows them. */
    public String getStopsText() {
        StringBuilder text = new StringBuilder();
        for (String stopName : stopNames) {
            // A separator is written only once something precedes it.
            if (text.length() > 0) text.append(", ");
            text.append(stopName);
        }
        return text.toString();
    }

    /** What the route planner shows after the group's name: the number of its stops, " (3)". */
    public String getSuffix() {
        return " (" + stopNames.size() + ")";
    }
}
