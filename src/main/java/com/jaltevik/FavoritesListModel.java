/*
 * Serves one city's timetable data, held in inherited state such as stops, stopCount, allLines,
 * pending, version and source, to list screens. It filters the displayed lines and stops, and it
 * keeps favorite lines, stops, tracks and stop groups in SQL tables keyed by the city id. It also
 * builds departure texts for the stored minute and day type. After each change the matching
 * AppCallbacks notifier runs (onLinesChanged, onStopsChanged, onFavoritesChanged or
 * onHistoryChanged), so database must be set before any such call. Favorite lists load lazily from
 * their getters and are rebuilt by refreshAll or a toggle; every load re-marks the favorite flag
 * on each line or stop. Stop access is guarded by stopsLock, displayed lines by their list's
 * monitor, and the query history by pending.
 */
package com.jaltevik;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;

import com.jaltevik.tr2.track.TrackFavEntry2;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FavoritesListModel extends ByteUtils implements CityDataHandler {

    /**
     * Used both to run the SQL for favorites and groups and to send the change notifications.
     */
    public AppCallbacks database;
    /**
     * Passed unchanged to LineScheduleFormatter and StopScheduleFormatter when departure texts are
     * built.
     */
    public boolean scheduleFlag;
    /**
     * The three favorite lists stay null until their getter or a load method first fills them.
     */
    public ArrayList<LineInfo> favoriteLines;
    public ArrayList<Stop> favoriteStops;
    public ArrayList<TrackFavEntry2> favoriteTracks;
    public ArrayList<StopGroup> groups = new ArrayList<StopGroup>();

    /**
     * Set only by setTimeAndDayType, and read by every departure query and formatter call.
     */
    public ConstJ.DNI dayType;
    public int minute;

    public LineInfoProviderImpl lineSource;
    public SearchProviderImpl searchSource;
    public TimetableProviderImpl dataSource;

    /**
     * Holds only the most recently started task, so cancelTask can reach nothing older.
     */
    public LoadTask loadTask;

    /**
     * The database must be assigned before setSideRoutes, which already calls
     * database.onStopsChanged.
     */
    public FavoritesListModel(Context context, AppCallbacks appCallbacks, boolean scheduleFlag, boolean sideRoutes) {

        this.database = appCallbacks;
        this.scheduleFlag = scheduleFlag;

        // getLineProvider and getSearchProvider hand out these same instances, each built around
        // this model.
        lineSource = new LineInfoProviderImpl(this);
        searchSource = new SearchProviderImpl(this);
        dataSource = new TimetableProviderImpl(this);

        setSideRoutes(sideRoutes);
    }

    @Override
    public LineInfoProvider getLineProvider() {
        // Waits while another thread holds the current displayed-lines list's monitor, as
        // setLineFilter does, then returns the same provider.
        synchronized (getDisplayedLines()) {
            return lineSource;
        }
    }

    @Override
    public SearchProvider getSearchProvider() {
        synchronized (stopsLock) {
            return searchSource;
        }
    }

    public TimetableProvider getFavoriteSource() {
        return dataSource;
    }

    // Sorts stops by name using the Polish alphabet order.
    public static void sortByPolishName(ArrayList<LineFinder> stopList) {
        try {
        Collections.sort(stopList, new Comparator<LineFinder>() {
            // A new collator is built for each sort: the en_US rules are extended so that each
            // Polish letter follows its base letter, e.g. ą sorts after a and before b.
            RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(new Locale("en", "US"));
            final String rules = collator.getRules() + "& a, A < ą, Ą < b, B & c, C < ć, Ć < d, D & e, E < ę, Ę < f, F & l, L < ł, Ł < m, M < n, N < ń, Ń < o, O < ó, Ó < p, P & s, S < ś, Ś < t, T & z, Z < ź, Ź < ż, Ż";
            RuleBasedCollator ruleCollator = new RuleBasedCollator(rules);

            @Override
            public int compare(LineFinder lhs, LineFinder rhs) {
                // A null entry compares equal to anything, so it keeps no fixed place in the
                // order.
                if (lhs == null || rhs == null) return 0;
                return ruleCollator.compare(lhs.getName(), rhs.getName());
            }
        });
    } catch (ParseException pe) {
        pe.printStackTrace();
    }
    }

    @Override
    public int getLineCount() {
        // The null check must come before the synchronized block, because locking on null throws
        // NullPointerException.
        if(getDisplayedLines()==null) return 0;
        synchronized (getDisplayedLines()) {
            return getDisplayedLines().size();
        }
    }
    @Override
    public String getLineName(int position) {
        return getDisplayedLines().get(position).lineName.value;
    }
    @Override
    public String getDepartureText(int lineIndex, int stopIndex, ConstJ.DNI dzien) {
        try {
            // Any failure, such as an index out of range or a missing timetable, yields an empty
            // string rather than an exception.
            return getDisplayedLines().get(lineIndex).stops[stopIndex].getTimetable(getDisplayedLines().get(lineIndex).permanentId).formatDepartures(dzien, stopIndex);
        } catch (Exception e) {
            return "";
        }
    }
    public String getCurrentDepartureText(int lineIndex, int stopIndex) {
        // Unlike getDepartureText, nothing is caught here, and the stored dayType is used rather
        // than a passed one.
        return getDisplayedLines().get(lineIndex).stops[stopIndex].getTimetable(getDisplayedLines().get(lineIndex).permanentId).formatNext(dayType);
    }
    /**
     * The legend of the symbols the line's trips carry at the stop, e.g. "s - kurs skrócony do
     * przystanku Szpital".
     */
    @Override
    public String getStopLegend(int lineIndex, int stopIndex) {
        return getDisplayedLines().get(lineIndex).stops[stopIndex].getTimetable(getDisplayedLines().get(lineIndex).permanentId).formatLegend(stopIndex);
    }
    @Override
    public int getDepartureCount(int position) {
        synchronized (getDisplayedLines()) {
            return getDisplayedLines().get(position).stops.length;
        }
    }

    @Override
    public String getLineRoute(int position) {
        return getDisplayedLines().get(position).details;
    }

    @Override
    public int indexOfFavoriteLine(int favoriteItemId) {
        LineInfo fav = getFavoriteLines().get(favoriteItemId);

        // The result is the favorite's position in the filtered list, or -1 when the current
        // filter hides it.
        return getDisplayedLines().indexOf(fav);
    }

    /**
     * Needs both the name and the direction byte to match; with no match it returns 0, the same as
     * the first row.
     */
    public int findLinePosition(LineName lineName, byte direction) {
        for(int i = 0; i < getDisplayedLines().size(); i++) {
            LineInfo line = getDisplayedLines().get(i);
            if (line.lineName.equals(lineName) && line.direction == direction)
                return i;
        }
        return 0;
    }

    public int findLinePositionById(int directionIdToLoad) {
        List<LineInfo> bl = getDisplayedLines();
        for(int i = 0; i < bl.size(); i++)
            if(bl.get(i).getDirectionId() == directionIdToLoad)
                return i;
        return 0;
    }

    /**
     * stopId is compared with stop ids. When none matches, the result is 0.
     */
    public int findStopIndexInLine(int position, int stopId) {
        LineInfo bus = getDisplayedLines().get(position);
        for(int i = 0; i < bus.stops.length; i++)
            if(bus.stops[i].getPermanentId() == stopId)
                return i;
        return 0;
    }

    public StopGroup findGroupById(int groupId) {
        for(StopGroup sgroup : groups)
            if(sgroup.getId() == groupId)
                return sgroup;
        return null;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public String getGroupName(int position) {
        return groups.get(position).getName();
    }

    /**
     * With dbAdd, a row (null id, stop id, minutes, group id) is written whether or not the stop
     * exists; the in-memory group gets the stop only when the stop is among the loaded stops, and
     * only the first group with that id.
     */
    public void addGroupElement(int groupId, int wiecznyId, int timeInGroup, boolean dbAdd) {
        if(dbAdd) {
            String[] args = new String[3];
            args[0] = String.valueOf(wiecznyId);
            args[1] = String.valueOf(timeInGroup);
            args[2] = String.valueOf(groupId);
            database.execSql("INSERT INTO elementgrupyv2 VALUES (null, ?, ?, ?)", args);
        }
        if(findFavoriteStopById(wiecznyId)!=null) {
            for (StopGroup sgroup : groups) {
                if(sgroup.getId() == groupId) {
                    sgroup.addStop(wiecznyId, timeInGroup);
                    break;
                }
            }
        }
    }

    public int findStopPositionById(int wiecznyId) {
        List<LineFinder> przystanki = getDisplayedStops();
        for(int i=0; i< przystanki.size(); i++)
            if(przystanki.get(i).getPermanentId()==wiecznyId) {
                // Logs each hit; a missing id returns 0, which cannot be told apart from a match
                // at the first position.
                Log.d("Modelv2->","getPositionInWyswietlanePrzystankiByWiecznyId wieczneId="+wiecznyId + " position="+i);
                return i;
            }
        return 0;
    }


    public int getStopIdAt(int position) {
        int result = -1;
        try {
            // An out-of-range position leaves the result at -1.
            result = getDisplayedStops().get(position).permanentId;
        } catch (IndexOutOfBoundsException e) {
            // do nothing
        }
        return result;
    }

    public String getStopLineName(int stopPosition, int lineIndex) {
        synchronized (stopsLock) {
            // The displayed position is turned into an index into the full stops array, which then
            // selects the departure pattern at lineIndex for the current time.
            int stopIndex = getDisplayedStops().get(stopPosition).stopIndex;

            return getDepartureItem(stopIndex, lineIndex).line.number;
        }
    }

    @Override
    public String getDepartureSummary(int lineIndex, int stopIndex) {
        LineFinder stop = getDisplayedLines().get(lineIndex).stops[stopIndex];
        ScheduleText.Entry schT = LineScheduleFormatter.format(scheduleFlag, getDisplayedLines().get(lineIndex), getDayType(), getMinute(), stopIndex, stop);
        String departureList = schT.columns[1]+" "+schT.columns[2];
        String stopName = stop.getName();
        return UtilsCommon.replaceArrows("Linia "+getLineNumber(lineIndex) + ", przystanek "+stopName +", odjazdy: "+departureList);
    }

    @Override
    public String getLineDescription(int position) {
        StringBuilder sb = new StringBuilder();

        String lineNumber = getLineNumber(position);
        // One header line is followed by one line per stop of the displayed line, each in the same
        // column form as getDepartureSummary.
        sb.append("Linia ").append(lineNumber).append(", ").append(UtilsCommon.formatDayTime(getMinute(), getDayType())).append(":\n");

        int count = getDepartureCount(position);
        for(int i = 0; i < count; i++) {
            LineFinder stop = getDisplayedLines().get(position).stops[i];
            ScheduleText.Entry schT = LineScheduleFormatter.format(scheduleFlag, getDisplayedLines().get(position), getDayType(), getMinute(), i, stop);
            String departureList = schT.columns[1] + " " + schT.columns[2];

            sb.append(stop.getName()).append(": ").append(departureList).append("\n");
        }
        return UtilsCommon.replaceArrows(sb.toString());
    }

    public final void loadFavoriteLines() {
        favoriteLines = new ArrayList<>();
        String args[] = new String[1];
        args[0] = String.valueOf(cityId);
        // The sparse array serves as a set of favorite ids for this city: a duplicate row simply
        // overwrites the same key, and append also accepts keys in any order.
        SparseIntArray fav = new SparseIntArray();
        Cursor c = database.rawQuery("SELECT wiecznyid FROM favliniav2 WHERE id_miasto=?", args);
        if (c.moveToFirst()) {
            do {
                fav.append(c.getInt(0), 1);
            } while(c.moveToNext());
        }
        c.close();
        // Every line in allLines is re-flagged, so a line whose row was deleted loses its favorite
        // mark here.
        for(LineInfo busEntry:allLines) {
            if(fav.get(busEntry.permanentId, 0)>0) {
                busEntry.favorite = true;
                favoriteLines.add(busEntry);
            }
            else busEntry.favorite = false;
        }
        // Notifies by itself, so callers that notify again (refreshAll, toggleLineFavorite) send a
        // second onFavoritesChanged.
        database.onFavoritesChanged();
    }
    public final void loadFavoriteStops() {
        favoriteStops = new ArrayList<Stop>();
        String args[] = new String[1];
        args[0] = String.valueOf(cityId);
        SparseIntArray fav = new SparseIntArray();
        Cursor c = database.rawQuery("SELECT wiecznyid FROM favprzystanekv2 WHERE id_miasto=?", args);
        if (c.moveToFirst()) {
            do {
                fav.append(c.getInt(0), 1);
            } while(c.moveToNext());
        }
        c.close();
        // Only the first stopCount array slots hold loaded stops; unlike loadFavoriteLines, this
        // method sends no notification.
        for(int i=0; i<stopCount; i++) {
            if(fav.get(stops[i].permanentId, 0)>0) {
                stops[i].favorite = true;
                favoriteStops.add((Stop)stops[i]);
            }
            else stops[i].favorite = false;
        }
        // Favorites are ordered by their sort names with the Polish collator; the list of favorite
        // lines keeps the allLines order.
        Collections.sort(favoriteStops, createPolishComparator());
    }
    public final void loadFavoriteTracks() {
        favoriteTracks = new ArrayList<TrackFavEntry2>();
        String args[] = new String[1];
        args[0] = String.valueOf(cityId);
        Cursor c = database.rawQuery("SELECT rodzajskad, skad, rodzajdokad, dokad FROM favtrasyv2 WHERE id_miasto=?", args);
        if (c.moveToFirst()) {
            do {
                // The four columns are read in order as the kind and id of the start and the kind
                // and id of the destination.
                TrackFavEntry2 entry = new TrackFavEntry2(this, c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3));
                favoriteTracks.add(entry);
            } while (c.moveToNext());
        }
        c.close();
    }
    public final Comparator<Stop> createPolishComparator() {
        return new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                // A new Polish collator is obtained on every comparison.
                return Collator.getInstance(new Locale("pl")).compare(lhs.getSortName(), rhs.getSortName());
            }
        };
    }

    /**
     * Gives every stop its sub-stops, the map's posts of one stop: the stop records that share its
     * name, itself among them. A stop whose name no other record has gets none.
     */
    public void prepareStops() {
        synchronized (stopsLock) {
            HashMap<String, ArrayList<Stop>> byName = new HashMap<String, ArrayList<Stop>>();
            for (int i = 0; i < stopCount; i++) {
                Stop stop = (Stop) stops[i];
                ArrayList<Stop> named = byName.get(stop.name);
                if (named == null) {
                    named = new ArrayList<Stop>();
                    byName.put(stop.name, named);
                }
                named.add(stop);
            }
            for (int i = 0; i < stopCount; i++) {
                ArrayList<Stop> named = byName.get(stops[i].name);
                ((Stop) stops[i]).subStops = named.size() > 1 ? named : new ArrayList<Stop>();
            }
        }
    }

    @Override
    public void loadGroups()  {
        // Group elements attach only to groups already present, so the groups must be read before
        // the join below, and stops must be loaded or every element is skipped.
        groups.clear();
        String args[] = new String[1];
        args[0] = String.valueOf(cityId);
        Cursor c = database.rawQuery("SELECT nazwagrupy, _id FROM grupa WHERE id_miasto = ?", args);
        if (c.moveToFirst()) {
            do {
                String name = c.getString(0);
                StopGroup sgroup = new StopGroup(name, c.getInt(1), this);
                groups.add(sgroup);
            } while (c.moveToNext());
        }
        c.close();

        Cursor g = database.rawQuery("SELECT e.id_grupa as id_grupa, e.idprzystanku as idprzystanku, e.minuty as minuty FROM grupa g, elementgrupyv2 e WHERE e.id_grupa = g._id AND g.id_miasto = ?", args);
        if (g.moveToFirst()) {
            do {
                // dbAdd is false because these rows come from the table and must not be inserted
                // again.
                addGroupElement(g.getInt(0), g.getInt(1), g.getInt(2), false);
            } while(g.moveToNext());
        }
        g.close();
    }

    @Override
    public void refreshAll() {
        loadFavoriteStops();
        loadFavoriteLines();
        loadFavoriteTracks();

        database.onFavoritesChanged();
    }


    @Override
    public void toggleLineFavorite(int position) {
        String[] args = new String[2];

        // Both arguments serve as well for the DELETE filter as for the positional INSERT, which
        // relies on the table's column order (wiecznyid, id_miasto).
        args[0] = String.valueOf(getDisplayedLines().get(position).permanentId);
        args[1] = String.valueOf(cityId);

        // The in-memory flag decides whether to delete or insert; the reload that follows re-reads
        // the table and resets the flag.
        if(getDisplayedLines().get(position).favorite) {
            database.execSql("DELETE FROM favliniav2 WHERE wiecznyid=? AND id_miasto=? ", args);
        }
        else {
            database.execSql("INSERT INTO favliniav2 VALUES(?, ?)", args);
        }
        loadFavoriteLines();

        database.onFavoritesChanged();
    }

    @Override
    public void toggleVisibleStop(int position) {
        String[] args = new String[2];
        // The position is in the filtered displayed-stops list, whereas toggleFavoriteStop takes
        // an index into the full stops array.
        args[0] = String.valueOf(getDisplayedStops().get(position).permanentId);
        args[1] = String.valueOf(cityId);

        if(getDisplayedStops().get(position).favorite) {
            database.execSql("DELETE FROM favprzystanekv2 WHERE wiecznyid=? AND id_miasto=? ", args);
        }
        else {
            database.execSql("INSERT INTO favprzystanekv2(wiecznyid, id_miasto) VALUES(?, ?)", args);
        }
        loadFavoriteStops();

        database.onFavoritesChanged();
    }

    public void toggleFavoriteStop(int position) {
        String[] args = new String[2];
        args[0] = String.valueOf(stops[position].permanentId);
        args[1] = String.valueOf(cityId);

        if(stops[position].favorite) {
            database.execSql("DELETE FROM favprzystanekv2 WHERE wiecznyid=? AND id_miasto=? ", args);
        }
        else {
            database.execSql("INSERT INTO favprzystanekv2(wiecznyid, id_miasto) VALUES(?, ?)", args);
        }
        loadFavoriteStops();

        database.onFavoritesChanged();
    }

    @Override
    public void clearHistory() {
        synchronized (pending) {
            pending.clear();
        }
    }

    public int getPendingCount() {
        synchronized (pending) { return pending.size();}
    }

    @Override
    public boolean isStopFavorite(int position) {
        synchronized (stopsLock) {
            return getDisplayedStops().get(position).favorite;
        }
    }

    @Override
    public boolean isLineFavorite(int position) {
        return getDisplayedLines().get(position).favorite;
    }

    public void setDatabase(AppCallbacks database) {
        this.database = database;
    }

    public ConstJ.DNI getDayType() {
        return dayType;
    }

    public int getMinute() {
        return minute;
    }

    @Override
    public void setTimeAndDayType(int minute, ConstJ.DNI dayType) {
        // Callbacks fire only on a real change; e.g. calling twice with the same minute and day
        // type notifies once.
        if (this.minute != minute || this.dayType != dayType) {
            logMessage("onTimerTick min:" + minute + " dzien:" + dayType);
            this.minute = minute;
            this.dayType = dayType;
            database.onLinesChanged();
            database.onStopsChanged();
        }
    }

    @Override
    public int getVisibleStopCount() {
        if(getDisplayedStops()==null) return 0;
        synchronized (stopsLock) {
            return getDisplayedStops().size();
        }
    }

    public String getStopName(int position) {
        synchronized (stopsLock) {
            return getDisplayedStops().get(position).getName();
        }
    }

    @Override
    public String getStopName(int linePosition, int stopInLinePosition) {
        return getDisplayedLines().get(linePosition).stops[stopInLinePosition].getName();
    }

    @Override
    public int getStopCounter() {
        return stopCount;
    }

    @Override
    public long getDataVersion() {
        DataVersion version = this.version;
        if (version != null) {
            // A null version gives 0; a timestamp that is not a plain number makes Long.valueOf
            // throw NumberFormatException.
            return Long.valueOf(version.timestamp);
        } else {
            return 0;
        }
    }

    @Override
    public String[] getZipInfo() {
        // Needs version, a date of at least six characters, a timestamp of at least ten, and
        // source; e.g. date "abcdef" becomes "ab.cd.ef" and timestamp "0123456789" becomes
        // "01.23.45 67:89".
        String[] info = new String[7];
        info[0] = version.name;
        info[1] = version.date.substring(0, 2) + "." + version.date.substring(2, 4) + "." + version.date.substring(4, 6);
        info[2] = version.timestamp.substring(0, 2) + "." + version.timestamp.substring(2, 4) + "." + version.timestamp.substring(4, 6) + " " + version.timestamp.substring(6, 8)
                + ":" + version.timestamp.substring(8, 10);
        SourceInfo source = this.source;
        info[3] = source.title;
        info[4] = source.details;
        info[5] = source.remarks;
        String timestamp = version.timestamp;
        info[6] = timestamp;
        // Only a timestamp of exactly ten characters gets the underscore form, e.g. "0123456789"
        // gives "012345_6789"; other lengths are returned as they are.
        if (timestamp != null && timestamp.length() == 10) {
            info[6] = info[6].substring(0, 6) + "_" + info[6].substring(6, 10);
        }
        return info;
    }

    @Override
    public void updateLocation(Location location) {
        ArrayList<Stop> nearby = NearbyStops.findNear(this, location);
        // The displayed-stops list is emptied and refilled in place rather than replaced, so any
        // holder of that list object sees the nearby stops, in whatever order findNear returns
        // them.
        getDisplayedStops().clear();
        getDisplayedStops().addAll(nearby);
        database.onStopsChanged();
    }

    public int countFavoriteStops() {
        int count = 0;
        // Counts the flags on all loaded stops rather than taking the size of favoriteStops, so it
        // works before the favorite list has been loaded.
        for(int i=0; i<stopCount; i++)
            if(stops[i].isFavorite()) count++;

        return count;
    }

    public int countDeparturesForStop(int position) {
        synchronized (stopsLock) {
            return getDeparturesForStop(getDisplayedStops().get(position).stopIndex).size();
        }
    }

    public PatternInfo getDepartureItem(int stopPosition, int departurePosition) {
        // Departures depend on the current day type and minute, so results change after
        // setTimeAndDayType.
        return stops[stopPosition].getDepartures(getDayType(), getMinute()).get(departurePosition);
    }

    public List<PatternInfo> getDeparturesForStop(int stopPosition) {
        return stops[stopPosition].getDepartures(getDayType(), getMinute());
    }

    @Override
    public String getStopDescription(int position) {
        StringBuilder sb = new StringBuilder();

        String stopName = getStopName(position);
        String dayTypeStr = UtilsCommon.formatDayTime(getMinute(), getDayType());
        sb.append("Przystanek ").append(stopName).append(", ").append(dayTypeStr).append("\n");

        int depCount = countDeparturesForStop(position);
        // getDepartureItem takes the stops-array index while getStopLineName takes the displayed
        // position; both resolve to the same pattern for each departure row.
        int stopIndex = getDisplayedStops().get(position).stopIndex;
        for(int line = 0; line < depCount; line++) {
            PatternInfo pattern = getDepartureItem(stopIndex, line);
            ScheduleText.Entry schT = StopScheduleFormatter.format(pattern, getDayType(), getMinute(), scheduleFlag);
            String departureList = schT.columns[1] + " " + schT.columns[2];
            String lineNumber = getStopLineName(position, line);

            sb.append("Linia ").append(lineNumber).append(": ").append(departureList).append("\n");
        }
        return UtilsCommon.replaceArrows(sb.toString());
    }

    @Override
    public int favoriteStopCount() {
        return getFavoriteStops().size();
    }

    public ArrayList<Stop> getFavoriteStops() {
        // Loaded lazily on first access. reset empties the list but does not null it, so
        // nothing reloads it until refreshAll.
        if(favoriteStops==null) loadFavoriteStops();
        return favoriteStops;
    }

    @Override
    public int indexOfFavoriteStop(int favoriteItemId) {
        Stop fav = getFavoriteStops().get(favoriteItemId);

        // Returns -1 when the favorite stop is not in the current displayed list.
        return getDisplayedStops().indexOf(fav);
    }

    public Stop findFavoriteStopById(int stopId) {
        // Despite its name, this scans every loaded stop, favorite or not, and returns the first
        // with the id.
        for(int i=0; i<stopCount; i++) {
            if(stops[i].permanentId == stopId)
                return (Stop)stops[i];
        }
        return null;
    }

    public Stop findFavoriteStopByName(String name) {
        // Returns the first loaded stop whose display name equals the given name exactly, favorite
        // or not.
        for(int i=0; i<stopCount; i++) {
            if(stops[i].getName().equals(name))
                return (Stop)stops[i];
        }
        return null;
    }

    @Override
    public String getFavoriteStopName(int favoriteItemId) {
        Stop fav = getFavoriteStops().get(favoriteItemId);
        return fav.getName();
    }

    @Override
    public int getFavoriteLineCount() {
        return getFavoriteLines().size();
    }

    @Override
    public int getLineTotal() {
        synchronized (allLines) {
            return allLines.size();
        }
    }

    public String getLineNumber(int position) {
        return getDisplayedLines().get(position).number;
    }

    @Override
    public String getAllLineName(int i) {
        return allLines.get(i).lineName.value;
    }

    public LineInfo findLineById(int lineId) {
        // Searches lineEntries rather than allLines, which the other finders use.
        for(int i=0; i<lineEntries.size(); i++)
            if(lineEntries.get(i).permanentId==lineId) return lineEntries.get(i);
        return null;
    }

    public LineInfo findLineByName(String fullName) {
        for(int i=0; i<allLines.size(); i++) {
            LineInfo busLine = allLines.get(i);
            // The parts are joined with no separator; e.g. name "12", direction "A" and details
            // "B" must be passed as "12AB".
            String name = busLine.lineName.value + busLine.directionName +  busLine.details;
            if(name.equals(fullName)) return allLines.get(i);
        }
        return null;
    }

    public LineInfo findLineByCode(String lineCode) {
        for(int i=0; i<allLines.size(); i++)
            if(allLines.get(i).code.equals(lineCode)) return allLines.get(i);
        return null;
    }

    @Override
    public FavoriteLineInfo getFavoriteLineInfo(int favoriteItemId) {
        LineInfo fav = getFavoriteLines().get(favoriteItemId);
        return new FavoriteLineInfo(fav.lineName.value, fav.directionName, fav.details);
    }

    public ArrayList<LineInfo> getFavoriteLines() {
        if(favoriteLines==null) loadFavoriteLines();
        return favoriteLines;
    }

    @Override
    public int getFavoriteTrackCount() {
        return getFavoriteTracks().size();
    }

    @Override
    public String[] getFavoriteTrackText(int i) {
        return getFavoriteTracks().get(i).getLabels();
    }

    public TrackFavEntry2 getFavoriteTrack(int favoriteItemId) {
        return getFavoriteTracks().get(favoriteItemId);
    }

    public ArrayList<TrackFavEntry2> getFavoriteTracks() {
        if(favoriteTracks==null) loadFavoriteTracks();
        return favoriteTracks;
    }

    public void loadDataAsync(Object base) {
        synchronized (pending) {
            // The previous results are dropped before the new query starts, and base must be a
            // TrackQuery or the cast throws.
            pending.clear();
        }
        currentQuery = (TrackQuery) base;

        loadTask = new LoadTask(this);
        // A new task starts on each call; an earlier task is not cancelled here and keeps running.
        loadTask.execute(currentQuery);
        database.onHistoryChanged();
    }

    @Override
    public void cancelTask() { //Anuluj wykonywane zadanie
        if (loadTask != null)
            loadTask.cancel(false);
    }

    @Override
    public void setLineFilter(String lineFilter) {
        synchronized (getDisplayedLines()) {
            logMessage("setBusListFilter tr2: |"+(lineFilter==null?"null":lineFilter)+"|");
            ArrayList<LineInfo> filterList = new ArrayList<LineInfo>();
            // Null or blank shows all lines; otherwise the filter is lower-cased but not trimmed,
            // so " 1" also needs the space, and it matches as a substring of the name, direction
            // or details.
            if (lineFilter != null && !"".equals(lineFilter.trim())) {
                String lineFilterLower = lineFilter.toLowerCase();
                for (LineInfo lineInfo : allLines) {
                    if (lineInfo.lineName.value.toLowerCase().contains(lineFilterLower) ||
                            lineInfo.directionName.toLowerCase().contains(lineFilterLower) ||
                            lineInfo.details.toLowerCase().contains(lineFilterLower))
                        filterList.add(lineInfo);
                }
            } else {
                filterList.addAll(allLines);
            }

            // A new list object replaces the old one, so later synchronized blocks lock on the new
            // list.
            setDisplayedLines(filterList);
            database.onLinesChanged();
            logMessage("setBusListFilter after");
        }
    }


    // Ustawia listę przystanków do wywietlenia na liście.
    @Override
    public void setStopFilter(String stopListFilter) {
        synchronized (stopsLock) {
            logMessage("setStopListFilter tr2: |"+(stopListFilter==null?"null":stopListFilter)+"|");
            // With no stops loaded, nothing is filtered and no notification is sent.
            if (stops != null) {
                ArrayList<LineFinder> filteredList = new ArrayList<LineFinder>();
                if (stopListFilter != null && !"".equals(stopListFilter.trim())) {
                    String stopFilterLower = stopListFilter.toLowerCase();
                    for (int i = 0; i < stopCount; i++) {
                        boolean stopFitsFilter = stops[i].getName().toLowerCase().contains(stopFilterLower);
                        // The search name is compared as it is, without lower-casing, against the
                        // lower-cased filter.
                        boolean freeNameFitsFilter = stops[i].getSearchName().contains(stopFilterLower);
                        if (stopFitsFilter || freeNameFitsFilter) {
                            filteredList.add(stops[i]);

                        }
                    }
                } else {
                    ArrayList<LineFinder> fullList = new ArrayList<LineFinder>(Arrays.asList(stops));
                    // Only the first stopCount array entries are used, leaving out unused slots.
                    filteredList = new ArrayList<LineFinder>(fullList.subList(0, stopCount));
                }
                // Filtered and unfiltered lists alike end up in Polish alphabetical order.
                sortByPolishName(filteredList);

                setDisplayedStops(filteredList);

                database.onStopsChanged();
            }
            logMessage("setStopListFilter after");
        }
    }

    public void reloadAdapter() {
        super.bindHandler(this);
    }

    @Override
    public void addTrack(QuerySource querySource, int progress, int count, TrackQuery query) {
        super.addTrack(querySource, progress, count, query);
        database.onHistoryChanged();
    }

    @Override
    public String reloadData() {
        String result = super.reloadData();
        // When the base reload returns null, both filters are left as they were; otherwise they
        // are reset so all stops and lines show.
        if (result == null) {
            return null;
        }
        setStopFilter("");
        setLineFilter("");
        return result;
    }

    @Override
    public void logMessage(String message) {
        try {
            // Any exception from logging is swallowed so that logging never interrupts the caller.
            database.log(message);
        } catch (Exception e) {}
    }

    @Override
    public void reset() {
        allLines.clear();
        // Stops are set to null rather than emptied, so setStopFilter does nothing until data is
        // loaded again.
        stops = null;
        getDisplayedStops().clear();
        stopLookup = null;
        getDisplayedLines().clear();
        stopCount = 0;
        synchronized (pending) {
            pending.clear();
        }
        if (favoriteLines != null) favoriteLines.clear();
        if (favoriteStops != null) favoriteStops.clear();
        if (favoriteTracks != null) favoriteTracks.clear();
        if (groups != null) groups.clear();
        // Shared static caches are cleared as well, and all four notifiers then fire so every list
        // redraws empty.
        DataCache.clear();
        LineInfo.clearAll();
        database.onLinesChanged();
        database.onStopsChanged();
        database.onHistoryChanged();
        database.onFavoritesChanged();
    }

    @Override
    public void setSideRoutes(boolean sideRoutes) {
        super.setSideRoutes(sideRoutes);
        // The constructor depends on this notification, which is why database is assigned before
        // it.
        database.onStopsChanged();
    }

    @Override
    public void deleteCity(int id) {
        // Clearing comes first so that deleteCityFile and onDbVersionChanged see an empty model.
        reset();
        database.deleteCityFile(id);
        database.onDbVersionChanged(id);
    }

    @Override
    public void refreshState() {
        super.refreshState();
        database.onHistoryChanged();
        database.onRefreshRequested();
    }
}
