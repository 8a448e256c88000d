/*
 * Keeps one city's transit data in memory and serves it to the UI by list position. loadCity fills
 * the stops from the database, attaches coordinates from the open city ZIP and sorts them.
 * loadLines then fills the lines, and loadGroups and loadFavoriteTracks add groups and saved
 * routes. Index-based getters read filteredLines and filteredStops, which the filter and location
 * methods rebuild. Per-line timetables are parsed from ZIP entries on first use and cached, and
 * both caches are dropped when setTimeAndDayType changes the time. Favorite toggles write a row to
 * the database and rebuild the favorite lists from the flags, and every change is reported back
 * through the AppCallbacks listener.
 */
package com.jaltevik;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.jaltevik.trcommon.TrackFavEntry;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class TransitDataModel implements CityDataHandler {

  /**
   * Static, so it is shared by every model instance; loadGroups clears and refills it, and
   * findGroup and updateGroupElement search it linearly by id.
   */
  public static ArrayList<StopGroup2> groups = new ArrayList<StopGroup2>();


  public DatabaseHelper database;
  /**
   * Receives every change notification, the load progress values and the log messages.
   */
  public AppCallbacks listener;

  /* Path prefix of the city ZIP files, completed with the city id and ".zip" */
  public String zipPrefix;
  /**
   * Set only through setZipFile, which closes the previous archive; while it is null,
   * openEntryReader returns null and getZipInfo returns its defaults.
   */
  public ZipFile zipFile;

  /**
   * Holds all lines in cursor order; linesByKey maps each line's fileName, which is also the ZIP
   * entry name and the lineCache key.
   */
  public volatile ArrayList<BusLine2> lines;
  public volatile Hashtable<String, BusLine2> linesByKey;
  /**
   * Index-based line getters read this list; setLineFilter swaps in a freshly built list rather
   * than editing the current one.
   */
  public volatile ArrayList<BusLine2> filteredLines;
  /**
   * Parsed timetables keyed by ZIP entry name; setTimeAndDayType and reset empty it.
   */
  public volatile Hashtable<String, LineTimetable> lineCache;

  public volatile ArrayList<BusStop> stops;
  public volatile Hashtable<Integer, BusStop> stopsById;
  /**
   * Besides being the visible stop list, the current list object serves as the lock for stop
   * filtering and location sorting.
   */
  public volatile ArrayList<BusStop> filteredStops;
  /**
   * Keyed by the BusStop object itself; each entry is refreshed for the current minute and day
   * type when created.
   */
  public volatile Hashtable<BusStop, StopLines> stopCache;

  /**
   * Kept sorted in HistoryEntry order and capped at 50; every access synchronizes on the list.
   */
  public ArrayList<HistoryEntry> history;

  /**
   * These three lists are derived data: favoriteLines and favoriteStops are rebuilt from the
   * favorite flags, and favoriteTracks is reloaded from the database.
   */
  public volatile ArrayList<TrackFavEntry> favoriteTracks;
  public volatile ArrayList<BusStop> favoriteStops;
  public volatile ArrayList<BusLine2> favoriteLines;
  /**
   * Holds the last ZipLoadTask started by executeTask; cancelTask acts only on this one.
   */
  public AsyncTask task;


  public boolean offlineMode;
  /**
   * Together with dayType, picks which departures formatDepartures shows; changed only through
   * setTimeAndDayType.
   */
  public int minute;
  public ConstJ.DNI dayType;
  /**
   * Stays -1 until loadCity runs; it is the id_miasto parameter of every query and favorite write.
   */
  public int cityId;
  public int lastCount;

  /**
   * When false, loadStopOrder leaves the stops in database order.
   */
  public boolean sortStops;
  public TextNormalizer textNormalizer;
  public LineInfoSource lineInfo;
  public TransportAdapterBinder searchSource;
  public TimetableSource timetableSource;

  /**
   * Starts with empty collections and fixed defaults; nothing is read from the database or the ZIP
   * until loadCity and loadLines are called.
   */
  public TransitDataModel(DatabaseHelper database, AppCallbacks listener, String zipPrefix, boolean offlineMode) {
    this.lines = new ArrayList<BusLine2>();
    this.linesByKey = new Hashtable<String, BusLine2>();
    this.filteredLines = new ArrayList<BusLine2>();
    this.lineCache = new Hashtable<String, LineTimetable>();

    this.stops = new ArrayList<BusStop>(1000);
    this.stopsById = new Hashtable<Integer, BusStop>();
    this.filteredStops = new ArrayList<BusStop>();
    this.stopCache = new Hashtable<BusStop, StopLines>();

    this.history = new ArrayList<HistoryEntry>();

    this.favoriteTracks = new ArrayList<TrackFavEntry>();
    this.favoriteStops = new ArrayList<BusStop>();
    this.favoriteLines = new ArrayList<BusLine2>();
    this.task = null;

    this.database = database;
    this.listener = listener;
    // Routes for the map go to the listener the model is made with, whoever listens later.
    AppState.current = new AppState(listener);
    this.zipPrefix = zipPrefix;
    this.offlineMode = offlineMode;

    minute = 0;
    dayType = ConstJ.DNI.PON;
    cityId = -1;
    lastCount = 0;

    sortStops = true;

    // The helpers are built last, so each one receives a model whose collections and fields are
    // already set.
    textNormalizer = new TextNormalizer(this);
    lineInfo = new LineInfoSource(this);
    searchSource = new TransportAdapterBinder(this);
    timetableSource = new TimetableSource(this);
  }

  @Override
  public int favoriteStopCount() {
    return favoriteStops.size();
  }

  /**
   * Flips the flag on the stop with this id and mirrors it in favprzystanek, keyed by stop name
   * and city. Inserting or deleting depends on the new flag value. The listener hears
   * onFavoritesChanged twice: once from refreshFavoriteStops and once here.
   */
  public void toggleStopById(int stopId) {
    BusStop stop = stopsById.get(stopId);

    stop.favorite = !stop.favorite;
    String[] params = new String[]{stop.name, String.valueOf(cityId)};
    if (stop.favorite) {
      database.execute("INSERT INTO favprzystanek VALUES (null, ?, ?)", params);
    } else {
      database.execute("DELETE FROM favprzystanek WHERE nazwa = ? and id_miasto = ?", params);
    }

    refreshFavoriteStops();
    listener.onFavoritesChanged();
  }

  @Override
  public void setLineFilter(String query) {
    logMessage("setBusListFilter tr1: " + (query == null ? "null" : query));
    ArrayList<BusLine2> filtered = null;
    // The "".equals check is null-safe, and the null test comes before trim, so null, empty and
    // all-blank queries all show every line.
    if ("".equals(query) || query == null || "".equals(query.trim())) {
      filtered = new ArrayList<BusLine2>(lines);
    } else {
      // Matching is a case-insensitive substring test on name, description and route; for example,
      // the query "12" keeps both "12" and "112".
      query = query.toLowerCase();
      filtered = new ArrayList<BusLine2>();
      for (BusLine2 item : lines) {
        if (item.name.toLowerCase().contains(query) ||
            item.description.toLowerCase().contains(query) ||
            item.route.toLowerCase().contains(query)
            ) {
          filtered.add(item);
        }
      }
    }
    // Replacing the reference in one step means a reader sees either the old list or the new one,
    // never a partly filled list.
    filteredLines = filtered;
    listener.onLinesChanged();
  }

  @Override
  public int indexOfFavoriteLine(int index) {
    // Converts a favorite's position into its position in the full lines list, not the filtered
    // one; a line missing from lines gives -1.
    BusLine2 target = favoriteLines.get(index);
    return lines.indexOf(target);
  }

  @Override
  public void clearHistory() {
    synchronized (history) {
      history.clear();
      listener.onHistoryChanged();
    }
  }

  @Override
  public String getDepartureText(int lineIndex, int stopIndex, ConstJ.DNI dni) {
    String key = filteredLines.get(lineIndex).fileName;

    LineTimetable lineTimetable = getLineTimetable(key);
    Departure departure = lineTimetable.departures.get(stopIndex);

    return departure.formatDay(dni);
  }

  /**
   * Builds a header with the line label and the current time, followed by one row per departure.
   * Each row pairs the stop name with the departures from the current minute onward, and
   * replaceArrows is applied to the finished text.
   */
  @Override
  public String getLineDescription(int lineIndex) {
    StringBuilder text = new StringBuilder();

    String busLine = filteredLines.get(lineIndex).label;
    text.append("Linia ").append(busLine).append(", ").append(UtilsCommon.formatDayTime(getMinute(), getDayType())).append(":\n");

    int stopCount = getDepartureCount(lineIndex);
    for (int i = 0; i < stopCount; i++) {
      LineTimetable lineTimetable = getLineTimetable(filteredLines.get(lineIndex).fileName);

      int stopId = lineTimetable.departures.get(i).stopId;
      String stopName = stopsById.get(stopId).name;
      String hours = lineTimetable.departures.get(i).formatDepartures(getMinute(), getDayType());
      text.append(stopName).append(": ").append(hours).append("\n");
    }

    return UtilsCommon.replaceArrows(text.toString());
  }

  @Override
  public void toggleVisibleStop(int visiblePosition) {
    filteredStops.get(visiblePosition).favorite = !filteredStops.get(visiblePosition).favorite;

    BusStop stop = filteredStops.get(visiblePosition);
    String[] params = new String[]{stop.name, String.valueOf(cityId)};

    if (stop.favorite) {
      database.execute("INSERT INTO favprzystanek VALUES (null, ?, ?)", params);
    } else {
      database.execute("DELETE FROM favprzystanek WHERE nazwa = ? and id_miasto = ?", params);
    }

    refreshFavoriteStops();
    listener.onFavoritesChanged();
  }

  @Override
  public int getVisibleStopCount() {
    synchronized (filteredStops) {
      return filteredStops.size();
    }
  }

  @Override
  public String getLineName(int lineIndex) {
    return filteredLines.get(lineIndex).name;
  }

  @Override
  public void loadGroups() {
    groups.clear();

    String[] params = new String[]{String.valueOf(cityId)};
    Cursor cursor = database.rawQuery("SELECT nazwagrupy, _id FROM grupa WHERE id_miasto = ?", params);
    if (cursor.moveToFirst()) {
      while (!cursor.isAfterLast()) {
        StopGroup2 stopGroup = new StopGroup2(cursor.getString(0), cursor.getInt(1));
        groups.add(stopGroup);
        cursor.moveToNext();
      } // while
    } // if
    cursor.close();

    // Keeps only elements whose stop name matches a dictionary stop of the same city after
    // folding. Every listed accented letter is replaced by its plain letter and the result is
    // lowercased, so "Ślężna" and "SLEZNA" both become "slezna" and match.
    Cursor cursor2 = database.rawQuery("SELECT e.id_grupa as id_grupa, e.nazwaprzystanku as nazwaprzystanku, e.minuty as minuty " +
        "FROM grupa g, elementgrupy e " +
        "WHERE e.id_grupa = g._id AND g.id_miasto = ? AND " +
        "EXISTS " +
        "(select 1 from slownikprzystankow s where " +
        "lower(replace(replace(replace(replace(replace(replace(" +
        "replace(replace(replace(replace(replace(replace(replace(" +
        "replace(replace(replace(replace(replace(s.nazwa, " +
        "'Ą', 'A'), 'Ć', 'C'), 'Ę', 'E'), 'Ł', 'L'), 'Ń', 'N'), " +
        "'Ó', 'O'), 'Ś', 'S'), 'Ź', 'Z'), 'Ż', 'Z' ), " +
        "'ą', 'a'), 'ć', 'c'), 'ę', 'e'), 'ł', 'l'), 'ń', 'n'), " +
        "'ó', 'o'), 'ś', 's'), 'ź', 'z'), 'ż', 'z' )) = " +
        "lower(replace(replace(replace(replace(replace(replace(" +
        "replace(replace(replace(replace(replace(replace(replace(" +
        "replace(replace(replace(replace(replace(e.nazwaprzystanku, " +
        "'Ą', 'A'), 'Ć', 'C'), 'Ę', 'E'), 'Ł', 'L'), 'Ń', 'N'), " +
        "'Ó', 'O'), 'Ś', 'S'), 'Ź', 'Z'), 'Ż', 'Z' ), " +
        "'ą', 'a'), 'ć', 'c'), 'ę', 'e'), 'ł', 'l'), 'ń', 'n'), " +
        "'ó', 'o'), 'ś', 's'), 'ź', 'z'), 'ż', 'z' )) and s.id_miasto = g.id_miasto" +
        ");"
      , params);
    if (cursor2.moveToFirst()) {
      while (!cursor2.isAfterLast()) {
        // The rows already come from the database, so false avoids inserting them a second time.
        updateGroupElement(cursor2.getInt(0), cursor2.getString(1), cursor2.getInt(2), false);
        cursor2.moveToNext();
      }
    }
    cursor2.close();
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public void setTimeAndDayType(int minute, ConstJ.DNI dayType) {
    // Both caches hold results for one time and day type, so they are dropped only when either
    // value actually changes. Both are cleared under the lineCache lock.
    if (this.minute != minute || this.dayType != dayType) {
      synchronized (lineCache) {
        lineCache.clear();
        stopCache.clear();
      }

      this.minute = minute;
      this.dayType = dayType;
      // The listeners are notified only after both fields hold the new values, so any redraw they
      // trigger formats for the new time.
      listener.onLinesChanged();
      listener.onStopsChanged();
    }
  }

  @Override
  public String getStopName(int lineIndex, int stopIndex) {
    String key = filteredLines.get(lineIndex).fileName;
    // The departure's stopId is resolved to a name through stopsById.
    Departure departure = getLineTimetable(key).getDeparture(stopIndex);
    return stopsById.get(departure.stopId).name;
  }

  /**
   * Produces a one-line summary for a single line and stop, listing the departures from the
   * current minute onward, with replaceArrows applied.
   */
  @Override
  public String getDepartureSummary(int lineIndex, int stopIndex) {
    String hours = "";

    String key = filteredLines.get(lineIndex).fileName;

    LineTimetable timetable = getLineTimetable(key);
    hours = timetable.departures.get(stopIndex).formatDepartures(getMinute(), getDayType());

    int stopId = timetable.departures.get(stopIndex).stopId;
    String stopName = stopsById.get(stopId).name;
    return UtilsCommon.replaceArrows("Linia " + filteredLines.get(lineIndex).label + ", przystanek " + stopName + ", odjazdy: " + hours);
  }

  @Override
  public int getLineCount() {
    return filteredLines.size();
  }

  @Override
  public String getStopDescription(int visiblePosition) {
    StringBuilder text = new StringBuilder();

    String stopName = filteredStops.get(visiblePosition).name;
    text.append("Przystanek ").append(stopName).append(", ").append(UtilsCommon.formatDayTime(getMinute(), getDayType())).append("\n");
    // getStopRouteCount must run first: it creates and refreshes the stopCache entry that the loop
    // reads, and without it stopCache.get could return null.
    int busCount = getStopRouteCount(visiblePosition);
    for (int i = 0; i < busCount; i++) {
      String time = stopCache.get(filteredStops.get(visiblePosition)).getEntry(i).departure.formatDepartures(getMinute(), getDayType());
      String busName = stopCache.get(filteredStops.get(visiblePosition)).entries.get(i).lineName;
      text.append("Linia ").append(busName).append(": ").append(time).append("\n");
    }
    return UtilsCommon.replaceArrows(text.toString());
  }

  @Override
  public int getFavoriteLineCount() {
    return favoriteLines.size();
  }


  /**
   * When writeToDatabase is true, the row is persisted with name, minutes and group id in that
   * positional order. The element is then added to the first in-memory group with that id; if no
   * group matches, it appears only in the database, or nowhere when the flag is false.
   */
  public void updateGroupElement(int groupId, String stopName, int offsetMinutes, boolean writeToDatabase) {
    if (writeToDatabase) {
      String[] params = new String[]{stopName, String.valueOf(offsetMinutes), String.valueOf(groupId)};
      database.execute("INSERT INTO elementgrupy VALUES (null, ?, ?, ?)", params);
    }

    for (StopGroup2 group : groups) {
      if (group.getId() == groupId) {
        group.addElement(stopName, offsetMinutes);
        break;
      } // if
    } // for
  }

  @Override
  public void setStopFilter(String query) {
    synchronized (filteredStops) {
      if (stops != null) {
        logMessage("setStopListFilter tr1: " + (query == null ? "null" : query));
        ArrayList<BusStop> filtered = new ArrayList<BusStop>();
        // The name is matched lowercased, while searchText() is matched exactly as returned; a
        // stop is kept if either contains the query.
        if ("".equals(query) || query == null || "".equals(query.trim())) {
          filtered = new ArrayList<BusStop>(stops);
        } else {
          query = query.toLowerCase();
          for (BusStop item : stops) {
            boolean byName = item.name.toLowerCase().contains(query);
            boolean byText = item.searchText().contains(query);
            if (byName || byText) {
              filtered.add(item);
            }
          }
        }
        // If stops is null, filteredStops stays as it was, but the listener is still notified
        // below, outside the lock.
        filteredStops = filtered;
      }
    }

    listener.onStopsChanged();
  }

  public void addHistoryEntry(HistoryEntry historyEntry) {
    synchronized (history) {
      history.add(historyEntry);
      // The list is re-sorted after each add; with 51 entries, only the first 50 in sorted order
      // are kept, in a new list.
      Collections.sort(history);

      final int HISTORY_MAX_ENTRIES = 50;

      if (history.size() > HISTORY_MAX_ENTRIES) {
        history = new ArrayList<HistoryEntry>(history.subList(0, HISTORY_MAX_ENTRIES));
      }
    }
  }


  /**
   * Parses a line's timetable from its ZIP entry on first request, under the lineCache lock so
   * that concurrent callers parse it only once. A null result (no archive or no entry) is not
   * cached, so the next call tries again.
   */
  public LineTimetable getLineTimetable(String key) {
    synchronized (lineCache) {
      if (!lineCache.containsKey(key)) {

        BufferedReader reader = openEntryReader(key);

        if (reader == null) {
          return null;
        }
        lineCache.put(key, LineTimetable.parse(reader, this));
      }

      return lineCache.get(key);
    }
  }


  /**
   * Builds and caches the schedule for a stop's id in the current city, refreshing it once for the
   * current time; later calls return the cached object without refreshing it.
   */
  public StopLines getStopSchedule(BusStop busStop) {

    if (!stopCache.containsKey(busStop)) {
      StopLines stopLines = StopLines.create(this, busStop.id, cityId);

      stopCache.put(busStop, stopLines);
      stopCache.get(busStop).refresh(getMinute(), getDayType());
    }

    return stopCache.get(busStop);
  }


  /**
   * An exact, case-sensitive comparison over all stops, not just the filtered ones.
   */
  public boolean hasStopNamed(String name) {
    for (BusStop stop : stops) {
      if (stop.name.equals(name)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Looks the line up by key and the stop by id instead of by list position. Only the first
   * matching departure is used; if the stop is not on the line, the hours stay empty and the
   * summary is still built.
   */
  public String getDepartureForLine(String key, int stopId) {
    String hours = "";

    LineTimetable timetable = getLineTimetable(key);
    for (Departure d : timetable.departures) {
      if (d.stopId == stopId) {
        hours = d.formatDepartures(getMinute(), getDayType());
        break;
      }
    }

    BusStop stop = stopsById.get(stopId);
    String stopName = stop.name;

    BusLine2 line = linesByKey.get(key);
    String lineName = line.label;

    return UtilsCommon.replaceArrows("Linia " + lineName + ", przystanek " + stopName + ", odjazdy: " + hours);
  }

  /**
   * Returns the empty string when the line has no departure at this stop.
   */
  public String getFirstDepartureText(String key, int stopId, ConstJ.DNI dni) {
    String hours = "";

    LineTimetable timetable = getLineTimetable(key);
    for (Departure d : timetable.departures) {
      if (d.stopId == stopId) {
        hours = d.formatDay(dni);
        break;
      }
    }

    return hours;
  }


  public int getStopRouteCount(int visiblePosition) {
    // refresh the cached schedule for the current hour and day type
    synchronized (filteredStops) {
      // Creates the cache entry on first use; the refresh on the next line then updates it for the
      // current minute and day type on every call.
      getStopSchedule(filteredStops.get(visiblePosition));

      stopCache.get(filteredStops.get(visiblePosition)).refresh(getMinute(), getDayType());
      return stopCache.get(filteredStops.get(visiblePosition)).entries.size();
    }
  }

  @Override
  public int indexOfFavoriteStop(int index) {
    // Maps a favorite stop to its position in the full stops list, not in filteredStops.
    BusStop target = favoriteStops.get(index);
    return stops.indexOf(target);
  }

  public int getHistorySize() {
    synchronized (history) {
      return history.size();
    }
  }

  @Override
  public void toggleLineFavorite(int visiblePosition) {
    filteredLines.get(visiblePosition).favorite = !filteredLines.get(visiblePosition).favorite;

    BusLine2 line = filteredLines.get(visiblePosition);
    StringBuilder lineName = new StringBuilder();
    // The favorite key is name, description and route joined with no separator; for example, "12",
    // "A" and "B-C" give "12AB-C". The delete uses the same string so that it removes the inserted
    // row.
    lineName.append(line.name).append(line.description).append(line.route);

    String[] params;
    if (line.favorite) {
      params = new String[]{lineName.toString(), String.valueOf(cityId)};

      database.execute("INSERT INTO favlinia VALUES (null, ?, ?)", params);
    } else {
      params = new String[]{lineName.toString(), String.valueOf(cityId)};

      database.execute("DELETE FROM favlinia WHERE nazwalinii = ? and id_miasto = ?", params);
    }

    refreshFavoriteLines();
    listener.onFavoritesChanged();
  }

  public ConstJ.DNI getDayType() {
    return dayType;
  }


  @Override
  public String getLineRoute(int lineIndex) {
    return filteredLines.get(lineIndex).route;
  }

  /**
   * Returns null when no group in the static list has this id.
   */
  public StopGroup2 findGroup(int i) {
    for (StopGroup2 group : groups) {
      if (group.getId() == i) {
        return group;
      }
    }
    return null;
  }

  @Override
  public String getGroupName(int groupIndex) {
    return groups.get(groupIndex).getName();
  }

  public DatabaseHelper getDatabase() {
    return database;
  }

  /**
   * Opens its own ZipFile for the city file, independent of the zipFile field, and closes it
   * afterwards. It returns -1 when the file does not exist, 1 when there is no wersja.txt entry,
   * the number on the entry's first line otherwise, and 0 after a ZIP or I/O error. For example,
   * with zipPrefix "/d/c" and cityId 7, it reads "/d/c7.zip".
   */
  @Override
  public long getDataVersion() {

    File f = new File(zipPrefix + cityId + ".zip");

    if (!f.exists()) {
      return -1;
    }

    ZipFile zip = null;
    try {
      zip = new ZipFile(f);

      ZipEntry entryVersion = zip.getEntry("wersja.txt");
      if (null == entryVersion) {
        return 1;
      }

      InputStreamReader streamReader = null;
      BufferedReader reader = null;

      streamReader = new InputStreamReader(zip.getInputStream(entryVersion), "UTF-8");
      reader = new BufferedReader(streamReader, 1024);

      long version = Long.parseLong(reader.readLine());

      reader.close();
      streamReader.close();

      return version;
    } catch (ZipException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Closes the zip on every path out, the version's among them.
      if (zip != null) {
        try {
          zip.close();
        } catch (IOException e) {
        }
      }
    }

    return 0;
  }

  /**
   * Builds a new StopLines without putting it in stopCache.
   */
  public StopLines createStopSchedule(int stopCode, int cityId) {
    return StopLines.create(this, stopCode, cityId);
  }

  @Override
  public int getStopCounter() {
    // A static counter on BusStop, set to zero by reset and by loadCity.
    return BusStop.stopCounter;
  }


  public String normalizeText(String s) {
    return textNormalizer.normalize(s);
  }

  /**
   * An index past the end yields the fixed marker string; otherwise, the stop name in upper case.
   */
  @Override
  public String getFavoriteStopName(int index) {
    String result = "!?! B\u0141\u0104D";
    if (favoriteStops.size() <= index) {
    } else {
      result = favoriteStops.get(index).name.toUpperCase();
    }
    return result;
  }

  /**
   * Returns -1 when the stop exists but the current filter hides it, and 0 when the id is unknown,
   * which points at the first row.
   */
  public int getVisiblePosition(int stopCode) {
    BusStop busStop = stopsById.get(stopCode);
    if (busStop != null) {
      int idx = filteredStops.indexOf(busStop);
      Log.d("Modelv1->", "getPositionInWyswietlaneLinieByLiniaPlik(" + stopCode + ") not null index= " + idx);
      return idx;
    } else {
      return 0;
    }
  }

  @Override
  public String getAllLineName(int lineIndex) {
    // Indexes the full lines list, unlike getLineName, which indexes filteredLines.
    return lines.get(lineIndex).name;
  }


  public int getMinute() {
    return minute;
  }

  /**
   * Returns seven slots: six lines from info.txt, then the version from wersja.txt. Slots keep
   * their defaults when an entry is missing or a read fails, and they become null when the file
   * has fewer lines than requested.
   */
  @Override
  public String[] getZipInfo() {
    String[] res = new String[]{"plik ZIP zamknięty", "?", "?", "?", "?", "?", "?"};

    try {
      ZipFile zipFile = getZipFile();
      if (zipFile == null) {
        return res;
      }

      ZipEntry entry = zipFile.getEntry("info.txt");

      if (entry != null) {
        try {
          InputStreamReader streamReader = new InputStreamReader(getZipFile().getInputStream(entry), "UTF-8");
          BufferedReader reader = new BufferedReader(streamReader, 1024);

          res[0] = reader.readLine();
          res[1] = reader.readLine();
          res[2] = reader.readLine();
          res[3] = reader.readLine();
          res[4] = reader.readLine();
          res[5] = reader.readLine();

          reader.close();
          streamReader.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      entry = zipFile.getEntry("wersja.txt");

      if (entry == null) {
        return res;
      }
      try {
        InputStreamReader streamReader = new InputStreamReader(getZipFile().getInputStream(entry), "UTF-8");
        BufferedReader reader = new BufferedReader(streamReader, 1024);

        res[6] = reader.readLine();
        // A 10-character version is split after its sixth character, so "1234567890" becomes
        // "123456_7890"; any other length is kept as it is.
        if (res[6] != null && res[6].length() == 10) {
          res[6] = res[6].substring(0, 6) + "_" + res[6].substring(6, 10);
        }
        reader.close();
        streamReader.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (IllegalStateException e) {
      // ZIP file already closed
    }
    return res;
  }


  /**
   * Searches linearly over stops; stopsById gives the same stop by direct lookup. Returns null
   * when none matches.
   */
  public BusStop findStopByCode(int stopCode) {

    for (BusStop stop : stops) {
      if (stop.id == stopCode) {
        return stop;
      }
    }

    return null;
  }

  /**
   * Recomputes the distance of every stop, then replaces the visible list with all stops sorted
   * nearest first, which discards any text filter in effect.
   */
  @Override
  public void updateLocation(Location loc) {
    synchronized (filteredStops) {
      for (BusStop stop : stops) {
        stop.updateDistance(loc);
      }

      filteredStops.clear();
      for (BusStop stop : stops) {
        filteredStops.add(stop);
      }

      Collections.sort(filteredStops, new Comparator<BusStop>() {
        public int compare(BusStop s1, BusStop s2) {
          return s1.distance - s2.distance;
        }
      });
    }
    listener.onStopsChanged();
  }

  public TimetableProvider getTimetableProvider() {
    return timetableSource;
  }

  @Override
  public boolean isLineFavorite(int lineIndex) {
    return filteredLines.get(lineIndex).favorite;
  }


  public boolean isOfflineMode() {
    return offlineMode;
  }

  /**
   * Lines and stops are refreshed before the tracks, and isTrackValid checks each track against
   * the loaded stops and groups.
   */
  @Override
  public void refreshAll() {
    refreshFavoriteLines();
    refreshFavoriteStops();
    loadFavoriteTracks();
  }


  public ZipFile getZipFile() {
    return zipFile;
  }


  @Override
  public int getLineTotal() {
    return lines.size();
  }


  /**
   * The caller owns the returned reader, which has a 20 KB buffer. Null is returned when there is
   * no archive, the entry is missing, or opening the stream fails.
   */
  public BufferedReader openEntryReader(String key) {

    if (getZipFile() == null) {
      return null;
    }

    ZipEntry entry = null;
    try {
      entry = getZipFile().getEntry(key);
    } catch (Exception e) {
      // A failed lookup, such as on a closed archive, closes and drops the archive, so later calls
      // return null at once.
      setZipFile(null);
    }

    if (entry != null) {
      InputStreamReader streamReader = null;

      try {
        streamReader = new InputStreamReader(getZipFile().getInputStream(entry), "UTF-8");
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }

      return new BufferedReader(streamReader, 20 * 1024);

    }
    return null;
  }

  @Override
  public void reset() {

    BusStop.locatedStopCounter = 0;
    BusStop.stopCounter = 0;

    lines.clear();
    linesByKey.clear();
    filteredLines.clear();
    lineCache.clear();

    stops.clear();
    stopsById.clear();
    filteredStops.clear();
    stopCache.clear();

    history.clear();
  }

  /**
   * An exact, case-sensitive name match against the static groups list.
   */
  public final boolean hasGroupNamed(String name) {
    for (StopGroup2 group : groups) {
      if (group.getName().equals(name)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public int getLocatedStopCount() {
    return BusStop.locatedStopCounter;
  }


  /**
   * Each row holds a stop id, a space, and the coordinate text that is passed to setCoordinates;
   * for example, "42 1.5 2.5" gives stop 42 the coordinates "1.5 2.5". Rows whose id has no loaded
   * stop are skipped.
   */
  public final void loadStopCoordinates() {
    try {
      ZipFile zipFile = getZipFile();
      ZipEntry entry = zipFile.getEntry("przystankiwsp.txt");

      if (entry != null) {
        InputStreamReader streamReader = null;
        BufferedReader reader = null;

        streamReader = new InputStreamReader(zipFile.getInputStream(entry), "UTF-8");
        reader = new BufferedReader(streamReader, 8 * 1024);


        String row = reader.readLine();
        while (row != null) {
          Integer stopId = Integer.valueOf(row.substring(0, row.indexOf(' ')).trim());
          String coords = row.substring(row.indexOf(' ') + 1);

          BusStop stop = stopsById.get(stopId);

          if (stop != null) {
            stop.setCoordinates(coords);
          }

          row = reader.readLine();
        }

        reader.close();
        streamReader.close();
      }
    } catch (StackOverflowError e) {
      listener.onCoordinatesLoadError();
    } catch (NoClassDefFoundError e) {
      listener.onCoordinatesLoadError();
    } catch (IOException | RuntimeException e) {
      // A malformed row or no open zip leaves the remaining stops without coordinates.
    }
  }

  @Override
  public void deleteCity(int cityId) {
    // Another city's data and file go; the open city stays loaded.
    if (cityId != this.cityId) {
      database.deleteCityData(cityId);
      new File(zipPrefix + cityId + ".zip").delete();
      return;
    }
    // For the open city, the in-memory data is cleared before its database rows go, and the open
    // archive is then closed and its file deleted by its own path.
    reset();

    database.deleteCityData(cityId);
    try {
      String name = getZipFile().getName();
      getZipFile().close();

      File f = new File(name);

      f.delete();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * A null track is never a duplicate; otherwise, any non-null favorite that compares equal makes
   * it one.
   */
  public boolean isDuplicateTrack(TrackFavEntry track) {
    if (null == track) {
      return false;
    } else {
      for (TrackFavEntry entry : favoriteTracks) {
        if (null == entry) {

        } else if (entry.compareTo(track) == 0) {
          return true;
        }
      }

      return false;
    }
  }

  @Override
  public String getStopLegend(int lineIndex, int stopIndex) {
    String key = filteredLines.get(lineIndex).fileName;

    Departure d = getLineTimetable(key).departures.get(stopIndex);

    return d.getLabel();
  }

  /**
   * Each end must exist: a GRUPA end needs a group with that exact name, and a PRZYSTANEK end
   * needs a stop with that exact name; other kinds pass. Groups and stops must therefore be loaded
   * before the tracks, or those tracks are dropped.
   */
  public final boolean isTrackValid(TrackFavEntry track) {
    if (track.rodzaj.equals(TrackFavEntry.RodzajMiejsca.GRUPA) && !hasGroupNamed(track.nazwa)) {
      return false;
    }

    if (track.rodzaj1.equals(TrackFavEntry.RodzajMiejsca.GRUPA) && !hasGroupNamed(track.nazwa1)) {
      return false;
    }

    if (track.rodzaj.equals(TrackFavEntry.RodzajMiejsca.PRZYSTANEK) && !hasStopNamed(track.nazwa)) {
      return false;
    }

    if (track.rodzaj1.equals(TrackFavEntry.RodzajMiejsca.PRZYSTANEK) && !hasStopNamed(track.nazwa1)) {
      return false;
    }

    return true;
  }

  @Override
  public int getFavoriteTrackCount() {
    return favoriteTracks.size();
  }


  /**
   * The favorites keep the order they have in lines.
   */
  public void refreshFavoriteLines() {
    favoriteLines.clear();
    for (BusLine2 line : lines) {
      if (line.favorite) {
        favoriteLines.add(line);
      }
    }

    listener.onFavoritesChanged();
  }

  @Override
  public FavoriteLineInfo getFavoriteLineInfo(int index) {
    // An index past the end yields an empty FavoriteLineInfo instead of an exception.
    if (favoriteLines.size() <= index) {
      return new FavoriteLineInfo();
    }

    BusLine2 line = favoriteLines.get(index);

    return new FavoriteLineInfo(line.name, line.description, line.route);
  }

  public void refreshFavoriteStops() {
    favoriteStops.clear();
    for (BusStop stop : stops) {
      if (stop.favorite) {
        favoriteStops.add(stop);
      }
    }

    listener.onFavoritesChanged();
  }

  @Override
  public String[] getFavoriteTrackText(int index) {
    if (favoriteTracks.size() <= index) {
      return new String[]{"!?! BŁĄD", "!?! BŁĄD"};
    }
    return favoriteTracks.get(index).getNames();
  }


  /**
   * Reloads this city's saved routes from the database, keeps only those that pass isTrackValid,
   * and sorts them in TrackFavEntry order. A stored kind that is not an enum constant makes
   * valueOf throw.
   */
  public void loadFavoriteTracks() {
    favoriteTracks.clear();
    String[] params = new String[]{String.valueOf(cityId)};
    Cursor cursor = database.rawQuery("SELECT rodzajskad, skad, rodzajdokad, dokad FROM favtrasy WHERE id_miasto = ?", params);
    if (cursor.moveToFirst()) {
      while (!cursor.isAfterLast()) {
        TrackFavEntry track = new TrackFavEntry(
            TrackFavEntry.RodzajMiejsca.valueOf(cursor.getString(0)), cursor.getString(1)
            , TrackFavEntry.RodzajMiejsca.valueOf(cursor.getString(2)), cursor.getString(3)
        );
        if (isTrackValid(track)) {
          favoriteTracks.add(track);
        }
        cursor.moveToNext();
      }
    }
    cursor.close();
    Collections.sort(favoriteTracks);

    listener.onFavoritesChanged();
  }

  @Override
  public LineInfoProvider getLineProvider() {
    return lineInfo;
  }


  /**
   * The old lines are cleared only when the cursor has rows, but filteredLines is always reset to
   * a copy of whatever lines then holds.
   */
  public void loadLines(int cityId) {
    final int progressStep = 2000;

    // load bus lines
    {
      String[] params = new String[]{String.valueOf(cityId)};
      Cursor cursor = database.queryLines(params);

      int progress;
      if (cursor.moveToFirst()) {
        lines.clear();
        linesByKey.clear();

        int lno = 0;
        do {
          if ((lno % 10) == 0) {
            // Lines report the band from 8000 to 10000, after the stops' band from 0 to 8000; for
            // example, row 250 of 500 gives 250*2000/500+8000 = 9000.
            progress = lno * progressStep / cursor.getCount() + progressStep * 4;
            listener.onProgress(progress);
          }

          BusLine2 line = new BusLine2(cursor.getString(0), cursor.getString(1),
              cursor.getString(2), cursor.getString(3), cursor.getInt(4) > 0);

          lines.add(line);
          linesByKey.put(line.fileName, line);
          lno++;
        } while (cursor.moveToNext());
      }
      cursor.close();

      filteredLines = new ArrayList<BusLine2>(lines);
    }

  }

  @Override
  public boolean isStopFavorite(int index) {
    return filteredStops.get(index).favorite;
  }


  /**
   * Sets cityId first, then replaces the stops, attaches their coordinates, sorts them and shows
   * them all. Any exception is swallowed, leaving whatever was loaded up to that point.
   */
  public void loadCity(int cityId) {
    final int progressStep = 2000;

    this.cityId = cityId;

    // load bus stops
    {
      String[] params = new String[]{String.valueOf(cityId)};
      Cursor cursor = database.queryStopDictionary(params);
      try {
        int progress;
        if (cursor.moveToFirst()) {
          BusStop.stopCounter = 0;
          stops.clear();
          stopsById.clear();

          int lno = 0;
          do {
            if (lno % 5 == 0) {
              // Reports every fifth row within 0 to 8000; for example, row 500 of 1000 gives
              // 500*2000*4/1000 = 4000.
              progress = lno * progressStep * 4 / cursor.getCount();
              listener.onProgress(progress);
            }
            int stopId = cursor.getInt(1);
            BusStop s = new BusStop(cursor.getString(0), stopId, cursor.getInt(2) > 0);

            stopsById.put(stopId, s);
            stops.add(s);
            lno++;
          } while (cursor.moveToNext());

          // Coordinates are attached only when the city has at least one stop, because stopsById
          // is needed to match the rows.
          loadStopCoordinates();
        }

        loadStopOrder();

        // The copy is taken after sorting, so the visible order matches the collator order.
        filteredStops = new ArrayList<BusStop>(stops);
      } catch (Exception e) {
      }
    }


  }

  @Override
  public String transformSearch(String s) {
    return textNormalizer.normalizeSearch(s);
  }


  public final void logMessage(String msg) {
    listener.log(msg);
  }

  @Override
  public void cancelTask() {
    if (task != null) {
      // Passing false lets a running background step finish instead of interrupting it.
      task.cancel(false);
    }
  }

  /**
   * The previous archive is closed even if its close fails, which is only logged; passing null
   * just closes it.
   */
  public void setZipFile(ZipFile zip) {
    if (this.zipFile != null) {
      try {
        this.zipFile.close();
      } catch (IOException e) {
        logMessage("setZip IOException");
      }
    }

    this.zipFile = zip;
  }

  @Override
  public int getDepartureCount(int lineIndex) {
    // An out-of-range index reports 1; a missing timetable and an empty one report 0.
    if (lineIndex < filteredLines.size()) {
      String lineKey = filteredLines.get(lineIndex).fileName;
      LineTimetable lineTt = getLineTimetable(lineKey);
      if (lineTt == null) {
        return 0;
      } else {
        return lineTt.departures.size();
      }
    } else {
      return 1;
    }
  }

  /**
   * Sorts stops by name using the en_US collation rules extended with a tailoring. Each listed
   * accented letter becomes its own letter right after its plain letter, so "Az" sorts before
   * "Ąb", which sorts before "Ba". A null stop compares equal to anything.
   */
  public final void loadStopOrder() {
    if (sortStops) {
      logMessage("StopListAdapter sort " + stops.size());
      try {
        Collections.sort(stops, new Comparator<BusStop>() {
          public RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(new Locale("en", "US"));

          public final String rules = collator.getRules()
              + "& a, A < ą, Ą < b, B & c, C < ć, Ć < d, D & e, E < ę, Ę < f, F & l, L < ł, Ł < m, M < n, N < ń, Ń < o, O < ó, Ó < p, P & s, S < ś, Ś < t, T & z, Z < ź, Ź < ż, Ż";

          // may throw ParseException, handled around the sort
          public RuleBasedCollator ruleCollator = new RuleBasedCollator(rules);

          public int compare(BusStop s1, BusStop s2) {
            if (s1 != null && s2 != null) {
              return ruleCollator.compare(s1.name, s2.name);
            } else {
              return 0;
            }
          }
        });
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public SearchProvider getSearchProvider() {
    return searchSource;
  }

  public void executeTask(Object param) {
    // A new task is created on every call, because an AsyncTask runs only once; the reference to
    // any earlier task is replaced.
    task = new ZipLoadTask();
    task.execute(param);
  }
}
