/*
 * loadDatabase reads a .tr2 file in one pass: the header, three source strings and the legend,
 * then the stop records from header.offset3 and the line direction records from header.offset4. It
 * links each line to its stops through PatternInfo and gives the trips consecutive ids. Everything
 * is built in locals and published together under stopsLock; allLines is replaced under its own
 * lock inside that block, and the trip cache is cleared. The route search feeds addTrack, which
 * keeps only routes of currentQuery in pending until refreshState ends the search.
 */
package com.jaltevik;

import com.jaltevik.trcommon.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The loader of a city's .tr2 file (README, "TR2 format") and the data of the TR2 model
 * (FavoritesListModel): the stops in file order, the line directions, the legend, and the lists
 * the screens show. Trips and the stops' neighbours stay in the file until they are asked for
 * (DataCache, Stop.getNextStops). Also holds the routes the route search finds.
 */
public class ByteUtils {
    /**
     * Guards the swap of the loaded data; loadDatabase publishes, or resets, all of its fields
     * while holding it.
     */
    public final Object stopsLock = new Object();
    /** The routes found for currentQuery (the result screens' list). */
    public final ArrayList<TrackBase> pending = new ArrayList<TrackBase>();
    public TrackQuery currentQuery;

    public DbFile dbFile;
    public TimetableHeader header;
    public int cityId;
    public DataVersion version;
    public SourceInfo source;
    /** The departure symbols and their text, in file order. */
    public LinkedHashMap<String, String> legend = new LinkedHashMap<String, String>();
    /** The stops in file order (a stop's number is its index); the first stopCount are set. */
    public LineFinder[] stops;
    public int stopCount;
    /** The stops by permanent id. */
    public HashMap<Integer, LineFinder> stopLookup;
    /** The line directions in file order. */
    public ArrayList<LineInfo> lineEntries = new ArrayList<LineInfo>();
    /** The same, by line name and direction: the lines the screens list. */
    public final ArrayList<LineInfo> allLines = new ArrayList<LineInfo>();
    /** Whether limited courses are among the departures (the side routes setting). */
    public boolean sideRoutes = true;
    /** Whether the last load succeeded. */
    public boolean loaded;

    private ArrayList<LineInfo> displayedLines = new ArrayList<LineInfo>();
    private ArrayList<LineFinder> displayedStops = new ArrayList<LineFinder>();

    /**
     * Loads the file's header, legend, stops and line directions (off the UI thread). On a file
     * that cannot be read, or ends early, the model is left empty, and reloadData answers null.
     */
    public void loadDatabase(DbFile file, int cityId) {
        BinaryInput input = null;
        try {
            LineInfo.clearAll();
            input = file.openInput();
            // Everything up to the publish step goes into locals, so a failure midway changes the
            // fields only through the reset in the catch.
            TimetableHeader header = new TimetableHeader(input, this);
            SourceInfo source = new SourceInfo(input.readString(), input.readString(), input.readString());
            LinkedHashMap<String, String> legend = new LinkedHashMap<String, String>();
            // A count, then that many pairs of symbol and text strings; LinkedHashMap keeps the
            // file's order, which the indices of getLegendKey rely on.
            for (int i = input.readShort(); i > 0; i--) {
                legend.put(input.readString(), input.readString());
            }

            input.seek(header.offset3);
            LineFinder[] stops = new LineFinder[header.stopCount];
            HashMap<Integer, LineFinder> lookup = new HashMap<Integer, LineFinder>();
            // Each stop record holds int id, string name, int y, int x and int neighbours; the
            // record's index is the stop number that line records use.
            for (int i = 0; i < stops.length; i++) {
                Stop stop = new Stop();
                stop.model = this;
                stop.stopIndex = i;
                stop.permanentId = input.readInt();
                stop.name = input.readString();
                stop.searchName = transformSearch(stop.name);
                stop.y = input.readInt();
                stop.x = input.readInt();
                stop.neighbours = input.readInt();
                stops[i] = stop;
                lookup.put(stop.permanentId, stop);
            }

            input.seek(header.offset4);
            ArrayList<LineInfo> lines = new ArrayList<LineInfo>();
            int tripId = 0;
            // Each line record holds int id, string number, byte direction, three strings, a short
            // stop count followed by that many short stop numbers, int tripStart and short
            // tripCount.
            for (int r = 0; r < header.routeCount; r++) {
                LineInfo line = new LineInfo();
                line.permanentId = input.readInt();
                line.number = input.readString();
                line.lineName = LineInfo.nameOf(line.number);
                line.direction = input.readByte();
                line.code = input.readString();
                line.directionName = input.readString();
                line.details = input.readString();
                line.stops = new LineFinder[input.readShort()];
                for (int i = 0; i < line.stops.length; i++) {
                    // A stop number outside the stop table throws, and the catch then leaves the
                    // model empty. A stop listed twice on one line gets two PatternInfo entries,
                    // one for each position.
                    line.stops[i] = stops[input.readShort()];
                    line.stops[i].patterns.add(new PatternInfo(line, line.stops[i], i));
                }
                line.tripStart = input.readInt();
                line.tripCount = input.readShort();
                // Trip ids continue across lines in file order: trip counts 4, 0 and 3 give
                // firstTripId 0, 4 and 4.
                line.firstTripId = tripId;
                tripId += line.tripCount;
                lines.add(line);
            }
            ArrayList<LineInfo> sorted = new ArrayList<LineInfo>(lines);
            Collections.sort(sorted, new Comparator<LineInfo>() {
                public int compare(LineInfo a, LineInfo b) {
                    // "2" before "10": shorter names first, then by their text.
                    int byName = a.number.length() != b.number.length()
                            ? a.number.length() - b.number.length() : a.number.compareTo(b.number);
                    // For example, "2", "10" and "N1" sort as "2", "10", "N1": "2" is shorter, and
                    // of the two equal-length names "10" comes first because '1' precedes 'N'.
                    // Equal names are ordered by direction.
                    return byName != 0 ? byName : a.direction - b.direction;
                }
            });

            synchronized (stopsLock) {
                this.dbFile = file;
                this.header = header;
                this.cityId = cityId;
                this.version = new DataVersion(header.prefix, header.code, header.name);
                this.source = source;
                this.legend = legend;
                this.stops = stops;
                this.stopCount = stops.length;
                this.stopLookup = lookup;
                this.lineEntries = lines;
                // allLines has its own lock for code that reads it alone; in both places here
                // stopsLock is taken first.
                synchronized (allLines) {
                    allLines.clear();
                    allLines.addAll(sorted);
                }
                // Clearing the cache means trips cached from the previous file are not served for
                // the new one.
                DataCache.clear();
                loaded = true;
            }
        } catch (Exception e) {
            logMessage("loadDatabase " + file.file + ": " + e);
            synchronized (stopsLock) {
                stops = null;
                stopCount = 0;
                stopLookup = null;
                lineEntries = new ArrayList<LineInfo>();
                synchronized (allLines) {
                    allLines.clear();
                }
                version = null;
                source = null;
                loaded = false;
            }
        } finally {
            // openInput may fail before input is set, hence the null check; the file is closed
            // after success and failure alike.
            if (input != null) {
                input.close();
            }
        }
    }

    /** Skips past the first byte equal to the given one. */
    public static void skipTo(BinaryInput input, byte b) {
        // Reads byte by byte and stops just past the match: in 05 07 00 09, skipping to 0 leaves
        // 09 as the next byte. With no match, the read past the end throws.
        while (input.readByte() != b) {
            // skipped
        }
    }

    /** The loaded timetable's symbol (its version), or null when the last load failed. */
    public String reloadData() {
        // loaded is false after a failed load, and version is null then.
        return loaded ? version.timestamp : null;
    }

    /** Makes the trip cache read from this model's file. */
    public void bindHandler(FavoritesListModel handler) {
        // DataCache.source is static, so binding replaces the handler for every user of DataCache;
        // the clear drops trips read through the previous handler.
        DataCache.source = handler;
        DataCache.clear();
    }

    /** Takes a route the search found for query; routes of an earlier search are dropped. */
    public void addTrack(QuerySource route, int progress, int count, TrackQuery query) {
        synchronized (pending) {
            // The query is compared by identity under pending's lock, so a route from an earlier
            // or ended search, whose query is no longer currentQuery, is dropped.
            if (query == currentQuery) {
                pending.add((TrackBase) route);
            }
        }
    }

    /** The search has ended: nothing more of it is taken. */
    public void refreshState() {
        currentQuery = null;
    }

    public void setSideRoutes(boolean sideRoutes) {
        this.sideRoutes = sideRoutes;
    }

    public void logMessage(String message) {
        JaltevikApp.logMessage(message);
    }

    /** A name in the form stop search names have: lower case, without Polish accents. */
    public String transformSearch(String s) {
        return UtilsCommon.transliterate(s).toLowerCase();
    }

    /** The stops with known coordinates. */
    public int getLocatedStopCount() {
        int count = 0;
        // The loop is bounded by stopCount, so after a failed load (stopCount 0, stops null) the
        // answer is 0.
        for (int i = 0; i < stopCount; i++) {
            if (stops[i].hasLocation()) {
                count++;
            }
        }
        return count;
    }

    /** The symbol of the legend's entry at that place (DepartureFilter.getLegendIds). */
    public String getLegendKey(Integer id) {
        // A fresh list of the keys is made on each call: index 1 of {"a": "x", "b": "y"} gives
        // "b", and getLegendText gives "y".
        return new ArrayList<String>(legend.keySet()).get(id);
    }

    /** The text of the legend's entry at that place. */
    public String getLegendText(Integer id) {
        return new ArrayList<String>(legend.values()).get(id);
    }

    public ArrayList<LineInfo> getDisplayedLines() {
        return displayedLines;
    }

    /**
     * The list is kept as given, not copied, and getDisplayedLines returns that same object.
     */
    public void setDisplayedLines(ArrayList<LineInfo> lines) {
        displayedLines = lines;
    }

    public ArrayList<LineFinder> getDisplayedStops() {
        return displayedStops;
    }

    public void setDisplayedStops(ArrayList<LineFinder> stops) {
        displayedStops = stops;
    }
}
