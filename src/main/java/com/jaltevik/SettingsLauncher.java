/*
 * Gathers the main screen's static actions, each taking the TR1 path (TransitDataModel) or the TR2
 * path (FavoritesListModel) by the provider's type or by isTr2. Lookups scan the same filtered
 * lists the tabs show, so the positions they return index those tabs directly. Map and route-end
 * actions hand their work to AppState.current, and the widget actions write rows through
 * TransportDatabase and then ask the widgets to redraw.
 */
package com.jaltevik;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.tr2.track.TrackFavEntry2;
import com.jaltevik.trcommon.TrackFavEntry;
import com.jaltevik.trcommonj.ConstJ;
import com.jaltevik.widgets.TransAppWidgetProviderCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers of the main screen: opening the screens it leads to, and finding a stop or line
 * in the lists the stop and line tabs show (the active model's filtered lists). The screens are
 * started by class name, as they are not compiled before this class.
 */
public class SettingsLauncher {

    /** Whether the loaded timetable is TR2 (the active model is FavoritesListModel). */
    public static boolean isTr2() {
        // An identity check against the TR2 model. With no city model loaded it is false, so
        // callers fall back to the TR1 screens.
        CityDataHandler provider = JaltevikApp.getCityModel();
        return provider != null && provider == JaltevikApp.getTr2Model();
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
        // Checked first, because the non-exact comparison calls trim on name.
        if (name == null) {
            return -1;
        }
        if (isTr2()) {
            FavoritesListModel model = JaltevikApp.getTr2Model();
            // Held during the scan so the displayed list cannot change under it. The TR1 branch
            // locks its filteredStops list in the same way.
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
        // With exact false, " Main St " matches "main st", but with exact true only "Main St"
        // matches "Main St". A stop without a name never matches.
        return exact ? stopName.equals(name) : stopName.trim().equalsIgnoreCase(name.trim());
    }

    /** The position of the TR1 line with this timetable file among the shown lines, or -1. */
    public static int findIndexByLine(String lineFile) {
        TransitDataModel model = JaltevikApp.getTransitDataModel();
        if (model != null) {
            List<BusLine2> lines = model.filteredLines;
            for (int i = 0; i < lines.size(); i++) {
                // Matches the line by its timetable file name, and the first match wins.
                if (lines.get(i).fileName.equals(lineFile)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The position of the TR2 line direction with this permanent id among the shown lines, or -1. */
    public static int findIndexByPattern(int patternId) {
        FavoritesListModel model = JaltevikApp.getTr2Model();
        // No model or no displayed lines gives -1.
        if (model != null && model.getDisplayedLines() != null) {
            List<LineInfo> lines = model.getDisplayedLines();
            for (int i = 0; i < lines.size(); i++) {
                // The first displayed line whose getDirectionId equals patternId wins.
                if (lines.get(i).getDirectionId() == patternId) {
                    return i;
                }
            }
        }
        return -1;
    }

    // The line and stop screens' actions: the route planner's ends and the map.

    /**
     * Makes the stop at this place among the shown stops the route planner's start (start) or
     * finish, where the planner reads its last ends from: TR1 the stop's name and kind under
     * SKAD/DOKAD + label_NAME/label_KIND, TR2 its kind and permanent id under tr2rodzaj/tr2wid +
     * skad/dokad. The main screen is then asked to refresh (AppCallbacks.onRefreshRequested).
     */
    public static void setRouteMarker(CityDataHandler provider, int stopIndex, boolean start) {
        Context ctx = JaltevikApp.getInstance();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        if (provider instanceof FavoritesListModel) {
            // A start writes the keys tr2rodzajskad and tr2widskad, and a finish writes
            // tr2rodzajdokad and tr2widdokad.
            String key = start ? "skad" : "dokad";
            editor.putInt("tr2rodzaj" + key, TrackFavEntry2.Rodzaje.RODZAJPRZYSTANEK.ordinal());
            // stopIndex is a position in the displayed list, the same kind of position findStopNr
            // returns.
            editor.putInt("tr2wid" + key, ((FavoritesListModel) provider).getStopIdAt(stopIndex));
        } else {
            String side = (start ? TrackFavEntry.Kierunek.SKAD : TrackFavEntry.Kierunek.DOKAD).toString();
            // Each key is the side's enum name followed by the planner's resource text, such as
            // SKAD plus the label_NAME string.
            editor.putString(side + plannerKey(ctx, "label_NAME"), ((TransitDataModel) provider).filteredStops.get(stopIndex).name);
            editor.putString(side + plannerKey(ctx, "label_KIND"), TrackFavEntry.RodzajMiejsca.PRZYSTANEK.toString());
        }
        // commit writes synchronously, so the planner sees the new end when the refresh below
        // runs.
        editor.commit();
        AppState.current.listener.onRefreshRequested();
    }

    /**
     * The route planner's key suffix of that name. The strings are the planner's resources; this
     * class is built before them, so it looks them up by name.
     */
    private static String plannerKey(Context ctx, String name) {
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException.
        return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
    }

    /** Opens the map on the stop at this place among the shown stops (map mode 0). */
    public static void showOnMap(CityDataHandler provider, int stopIndex) {
        if (provider instanceof FavoritesListModel) {
            // The TR2 map gets the Stop itself through the callback's stop field, with no point
            // list. Mode 0 is the same as for TR1.
            Stop stop = (Stop) ((FavoritesListModel) provider).getDisplayedStops().get(stopIndex);
            AppCallbacks.Callback callback = new AppCallbacks.Callback(null, null, stop.getName(), 0);
            callback.stop = stop;
            AppState.current.post(callback);
        } else {
            BusStop stop = ((TransitDataModel) provider).filteredStops.get(stopIndex);
            ArrayList<BusStop> stops = new ArrayList<BusStop>();
            stops.add(stop);
            // A one-stop list goes through postRoute, so a TR1 stop without coordinates opens no
            // map.
            postRoute(stops, stop.name, 0);
        }
    }

    /** Opens the map on the route of the line at this place among the shown lines (TR1 mode 1, TR2 3). */
    public static void showLineOnMap(CityDataHandler provider, int lineIndex) {
        if (provider instanceof FavoritesListModel) {
            LineInfo line = ((FavoritesListModel) provider).getDisplayedLines().get(lineIndex);
            // TR2 passes the LineInfo and lets the map find its stops, while TR1 below builds the
            // stop list itself.
            AppCallbacks.Callback callback = new AppCallbacks.Callback(null, null, line.getTitle(), 3);
            callback.line = line;
            AppState.current.post(callback);
        } else {
            TransitDataModel model = (TransitDataModel) provider;
            BusLine2 line = model.filteredLines.get(lineIndex);
            ArrayList<BusStop> stops = new ArrayList<BusStop>();
            // The stops come in the order of the line's timetable rows, which is ride order. Ids
            // missing from stopsById are dropped.
            for (Departure departure : model.getLineTimetable(line.fileName).departures) {
                BusStop stop = model.stopsById.get(departure.stopId);
                if (stop != null) {
                    stops.add(stop);
                }
            }
            postRoute(stops, line.label, 1);
        }
    }

    /** As DirectTrack.showRoute: nothing is shown when none of the stops has coordinates. */
    private static void postRoute(ArrayList<BusStop> stops, String title, int mode) {
        MapPointValidator points = new MapPointValidator();
        // When load returns false, no callback is posted and the error text is not read.
        if (points.load(stops, false, new StringBuilder())) {
            // The callback carries the filtered stops with their drawn range and skipped count,
            // plus the title and mode.
            AppState.current.post(new AppCallbacks.Callback(points, null, title, mode));
        }
    }

    // The large widgets: which lines of a stop a widget shows.

    /**
     * Asks which large widget gets the stop's lines, then opens the line chooser for the stop and
     * that widget (the TR1 or TR2 one, as the loaded timetable is). With no large widget placed,
     * says so.
     */
    public static void addToWidget(final int[] bigWidgetIds, final int stopId, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // With no large widget, shows an informational dialog with one OK button and takes no
        // further action.
        if (bigWidgetIds.length == 0) {
            builder.setTitle(R.string.add_to_widget_none_title).setMessage(R.string.add_to_widget_none_message)
                    .setPositiveButton(R.string.label_OK, null).show();
            return;
        }
        // Only the first four large widgets show lines; the others say there are too many.
        String[] items = new String[Math.min(bigWidgetIds.length, 4)];
        // Six widgets give four items numbered 1 to 4 (i + 1). Item which maps to
        // bigWidgetIds[which], because the order is the same.
        for (int i = 0; i < items.length; i++) {
            items[i] = activity.getString(R.string.add_to_widget_number, i + 1);
        }
        builder.setTitle(R.string.add_to_widget_title).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // isTr2 is checked at click time, so the chooser matches the timetable loaded at
                // that moment.
                Intent intent = new Intent().setClassName(activity, isTr2()
                        ? "com.jaltevik.commons.StopBusForWidgetActivity2" : "com.jaltevik.commons.StopBusForWidgetActivity");
                intent.putExtra("stopNr", stopId);
                intent.putExtra("widgetId", bigWidgetIds[which]);
                activity.startActivity(intent);
            }
        }).show();
    }

    /**
     * Puts the TR1 lines (their timetable files) at the stop on the large widget, in place of
     * what it showed, and redraws the widgets. A line that does not call at the stop is left out.
     */
    public static void saveWidgetBuses(Context context, int widgetId, int stopNr, String[] lines) {
        TransitDataModel model = JaltevikApp.getTransitDataModel();
        TransportDatabase db = TransportDatabase.getInstance(context);
        BusStop stop = model.findStopByCode(stopNr);
        // replace is true only for the first row saved, so that row replaces the widget's old rows
        // and every later row is added after it. If no line calls at the stop, saveWidget is never
        // called.
        boolean replace = true;
        for (String key : lines) {
            BusLine2 line = model.linesByKey.get(key);
            // The timetable rows are scanned in ride order, and the break keeps only the first
            // visit when a line calls at the stop twice.
            for (Departure departure : model.getLineTimetable(key).departures) {
                if (departure.stopId == stopNr) {
                    // The day texts go in the order working day, Saturday, Sunday. The two -1
                    // values fill the slots where TR2 rows put their direction and stop ids.
                    db.saveWidget(new DepartureInfo(widgetId, model.cityId, departure.formatDay(ConstJ.DNI.PON),
                            departure.formatDay(ConstJ.DNI.SOB), departure.formatDay(ConstJ.DNI.NIE), departure.getLabel(),
                            key, line.name, stop.name, line.route, -1, -1), replace);
                    replace = false;
                    break;
                }
            }
        }
        // One redraw after all rows are saved.
        TransAppWidgetProviderCommon.notifyNewWidget(context);
    }

    /**
     * Puts the TR2 line directions (their permanent ids) at the stop (its permanent id) on the
     * large widget, in place of what it showed, and redraws the widgets. A direction that does
     * not call at the stop is left out.
     */
    public static void saveWidgetBusIds(Context context, int widgetId, int stopId, int[] lineIds) {
        FavoritesListModel model = JaltevikApp.getTr2Model();
        TransportDatabase db = TransportDatabase.getInstance(context);
        LineFinder stop = model.findFavoriteStopById(stopId);
        boolean replace = true;
        for (int lineId : lineIds) {
            // null when this direction does not stop here. It is then skipped without using up the
            // replace flag.
            PatternInfo pattern = stop.getTimetable(lineId);
            if (pattern != null) {
                // With -1, each pattern uses its own stop index. Empty strings fill the label and
                // key slots that TR1 rows use, and the last two slots carry lineId and stopId.
                db.saveWidget(new DepartureInfo(widgetId, model.cityId, pattern.formatDepartures(ConstJ.DNI.PON, -1),
                        pattern.formatDepartures(ConstJ.DNI.SOB, -1), pattern.formatDepartures(ConstJ.DNI.NIE, -1), "",
                        "", pattern.line.number, stop.getName(), pattern.line.details, lineId, stopId), replace);
                replace = false;
            }
        }
        TransAppWidgetProviderCommon.notifyNewWidget(context);
    }
}
