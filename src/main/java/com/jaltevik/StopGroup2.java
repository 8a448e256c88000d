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

    public void addElement(String stopName, int minutes) {
        stopNames.add(stopName);
        stopMinutes.add(minutes);
    }
}
