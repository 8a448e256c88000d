package com.jaltevik;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Static helpers of the main screen: opening the screens it leads to, and finding a stop or line
 * in the lists the stop and line tabs show (the active model's filtered lists). The screens are
 * started by class name, as they are not compiled before this class.
 */
public class SettingsLauncher {

    /** Whether the loaded timetable is TR2 (the active model is FavoritesListModel). */
    public static boolean isTr2() {
        CityDataHandler provider = JaltevikApp.getLocationProvider();
        return provider != null && provider == JaltevikApp.getPrefs();
    }

    /** Opens the stop groups of the city: the TR1 or TR2 list, as the loaded timetable is. */
    public static void showGroups(Activity activity) {
        Intent intent = new Intent().setClassName(activity,
                isTr2() ? "com.jaltevik.groups.GroupListActivityv2" : "com.jaltevik.groups.GroupListActivityv1");
        activity.startActivity(intent);
    }

    /**
     * The position of the stop among the shown stops, or -1. exact compares the names as they
     * are; otherwise case and surrounding spaces are ignored.
     */
    public static int findStopNr(String name, boolean exact) {
        if (name == null) {
            return -1;
        }
        if (isTr2()) {
            FavoritesListModel model = JaltevikApp.getPrefs();
            synchronized (model.stopsLock) {
                List<LineFinder> stops = model.getDisplayedStops();
                for (int i = 0; i < stops.size(); i++) {
                    if (sameName(stops.get(i).getName(), name, exact)) {
                        return i;
                    }
                }
            }
        } else if (JaltevikApp.getTransitDataModel() != null) {
            TransitDataModel model = JaltevikApp.getTransitDataModel();
            synchronized (model.filteredStops) {
                for (int i = 0; i < model.filteredStops.size(); i++) {
                    if (sameName(model.filteredStops.get(i).name, name, exact)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private static boolean sameName(String stopName, String name, boolean exact) {
        if (stopName == null) {
            return false;
        }
        return exact ? stopName.equals(name) : stopName.trim().equalsIgnoreCase(name.trim());
    }

    /** The position of the TR1 line with this timetable file among the shown lines, or -1. */
    public static int findIndexByLine(String lineFile) {
        TransitDataModel model = JaltevikApp.getTransitDataModel();
        if (model != null) {
            List<BusLine2> lines = model.filteredLines;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).fileName.equals(lineFile)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The position of the TR2 line direction with this permanent id among the shown lines, or -1. */
    public static int findIndexByPattern(int patternId) {
        FavoritesListModel model = JaltevikApp.getPrefs();
        if (model != null && model.getDisplayedLines() != null) {
            List<LineInfo> lines = model.getDisplayedLines();
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).getDirectionId() == patternId) {
                    return i;
                }
            }
        }
        return -1;
    }
}
