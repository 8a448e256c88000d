/*
 * Holds one saved widget row, with the three day texts and the names of a line at a stop, and
 * orders rows for the large widget. The widget sets departure on each row and prepares it for a
 * minute, and only then sorts. compareTo reads that departure and the shared Departure.dayType, so
 * calling it before departure is set throws NullPointerException.
 */
package com.jaltevik;

/**
 * One widget row of table widgety: the departures of a line at a stop for the three day types.
 */
public class DepartureInfo implements Comparable<DepartureInfo> {
    private final int widgetId;
    private final int cityId;
    private final String weekdayLine;
    private final String saturdayLine;
    private final String sundayLine;
    private final String footnotes;
    private final String lineFile;
    private final String lineName;
    private final String stopName;
    private final String direction;
    private final int patternId;
    private final int stopId;

    public DepartureInfo(int widgetId, int cityId, String weekdayLine, String saturdayLine, String sundayLine,
                         String footnotes, String lineFile, String lineName, String stopName, String direction,
                         int patternId, int stopId) {
        this.widgetId = widgetId;
        this.cityId = cityId;
        this.weekdayLine = weekdayLine;
        this.saturdayLine = saturdayLine;
        this.sundayLine = sundayLine;
        this.footnotes = footnotes;
        this.lineFile = lineFile;
        this.lineName = lineName;
        this.stopName = stopName;
        this.direction = direction;
        this.patternId = patternId;
        this.stopId = stopId;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public int getCityId() {
        return cityId;
    }

    public String getWeekdayLine() {
        return weekdayLine;
    }

    public String getSaturdayLine() {
        return saturdayLine;
    }

    public String getSundayLine() {
        return sundayLine;
    }

    public String getFootnotes() {
        return footnotes;
    }

    public String getLineFile() {
        return lineFile;
    }

    public String getLineName() {
        return lineName;
    }

    public String getStopName() {
        return stopName;
    }

    public String getDirection() {
        return direction;
    }

    public int getPatternId() {
        return patternId;
    }

    public int getStopId() {
        return stopId;
    }

    /** The row's departures as the large widget shows them; it sets them before it sorts. */
    public Departure departure;

    /** The key of the row's departure texts (Schedule). */
    public int getScheduleId() {
        // The key depends only on the three day texts, not on the widget, city or stop ids.
        return Schedule.idOf(weekdayLine, saturdayLine, sundayLine);
    }

    /**
     * Rows by their next departure on Departure.dayType from the minute their departures were
     * prepared for; rows with none left that day go last.
     */
    @Override
    public int compareTo(DepartureInfo other) {
        // Long.compare is used because subtracting could overflow once a missing departure is
        // Long.MAX_VALUE. Example: next times of 490 and none compare 490 with Long.MAX_VALUE, so
        // the first row sorts ahead.
        return Long.compare(next(departure), next(other.departure));
    }

    private static long next(Departure departure) {
        // The minute is the one stored by prepare. Before prepare it is 0 and the times are empty,
        // so the row counts as having no departures left.
        int time = departure.nextTime(departure.minute, Departure.dayType);
        return time < 0 ? Long.MAX_VALUE : time;
    }
}
