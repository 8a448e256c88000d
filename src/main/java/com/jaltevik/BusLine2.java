/*
 * A plain mutable record whose label is built once, in the constructor.
 */
package com.jaltevik;

/**
 * A TR1 line in one direction (table linia): name, from (description), to (route) and the zip
 * entry of its timetable (fileName, the key of TransitDataModel.linesByKey).
 */
public class BusLine2 {
    public String name;
    public String description;
    public String route;
    public String fileName;
    /** The name with its direction, as the departure texts show it. */
    public String label;
    public boolean favorite;

    public BusLine2(String name, String description, String route, String fileName, boolean favorite) {
        this.name = name;
        this.description = description;
        this.route = route;
        this.fileName = fileName;
        this.favorite = favorite;
        // The label is fixed at construction: name "12" and route "Centrum" give "12 → Centrum",
        // and a later change to name or route leaves it as it was.
        this.label = name + " \u2192 " + route;
    }
}
