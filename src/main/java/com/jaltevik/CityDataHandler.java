/*
 * Declares every query and command the screens send to the active timetable model: counts and
 * names of lines, stops, groups and favourites, departure texts for a line at a stop, filters,
 * favourite toggles, location, history and city removal. Methods that take a visible position
 * count among the filtered items, so those positions change whenever setLineFilter or
 * setStopFilter changes the query. Methods that take lineIndex or stopIndex address the model's
 * own lists. Search and line-detail work go through the two provider objects it hands out.
 */
package com.jaltevik;

import android.location.Location;

import com.jaltevik.trcommonj.ConstJ;

/**
 * What the screens ask of the active timetable model (JaltevikApp.getCityModel()), TR1 or
 * TR2. Lists are addressed by their position among the shown (filtered) items.
 */
public interface CityDataHandler {
    int favoriteStopCount();

    void setLineFilter(String query);

    int indexOfFavoriteLine(int index);

    void clearHistory();

    String getDepartureText(int lineIndex, int stopIndex, ConstJ.DNI dni);

    String getLineDescription(int lineIndex);

    void toggleVisibleStop(int visiblePosition);

    int getVisibleStopCount();

    String getLineName(int lineIndex);

    void loadGroups();

    int getGroupCount();

    /** The minute of the day and the day type the departures are shown for. */
    void setTimeAndDayType(int minute, ConstJ.DNI dayType);

    String getStopName(int lineIndex, int stopIndex);

    String getDepartureSummary(int lineIndex, int stopIndex);

    int getLineCount();

    String getStopDescription(int visiblePosition);

    int getFavoriteLineCount();

    void setStopFilter(String query);

    int indexOfFavoriteStop(int index);

    void toggleLineFavorite(int visiblePosition);

    String getLineRoute(int lineIndex);

    String getGroupName(int groupIndex);

    /** The version of the loaded timetable, compared with the city list's available version. */
    long getDataVersion();

    int getStopCounter();

    String getFavoriteStopName(int index);

    String getAllLineName(int lineIndex);

    /** Slots 1 to 5 describe the timetable (valid from, to, prepared by, -, other), 6 its version. */
    String[] getZipInfo();

    /** Shows all stops, nearest first. */
    void updateLocation(Location loc);

    boolean isLineFavorite(int lineIndex);

    void refreshAll();

    int getLineTotal();

    void reset();

    int getLocatedStopCount();

    void deleteCity(int cityId);

    String getStopLegend(int lineIndex, int stopIndex);

    int getFavoriteTrackCount();

    FavoriteLineInfo getFavoriteLineInfo(int index);

    String[] getFavoriteTrackText(int index);

    LineInfoProvider getLineProvider();

    boolean isStopFavorite(int index);

    String transformSearch(String s);

    void cancelTask();

    int getDepartureCount(int lineIndex);

    SearchProvider getSearchProvider();
}
