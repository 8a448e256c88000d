/*
 * Holds a favourite line's name and its two ends, which the favourites list shows as from, arrow,
 * to.
 */
package com.jaltevik;

/**
 * A favourite line as the favourites list shows it; empty when there is no such favourite.
 */
public class FavoriteLineInfo {
    public String name;
    public String from;
    public String to;

    /**
     * Empty strings rather than nulls stand for a missing favourite.
     */
    public FavoriteLineInfo() {
        this("", "", "");
    }

    public FavoriteLineInfo(String name, String from, String to) {
        this.name = name;
        this.from = from;
        this.to = to;
    }
}
