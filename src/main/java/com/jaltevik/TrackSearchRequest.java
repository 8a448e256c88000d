/*
 * Carries a TR1 search from the result screen to ZipLoadTask, which reads the stop arrays, walks
 * and change limits and sets the HistoryEntry statics from minute and dayType.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

/**
 * A TR1 route search, as TrackResultTR1Activity asks for it: the start and end stops (stop
 * numbers) with the minutes walked to or from each, whether trips with one change count, the
 * minute of the day and the day type to search from, and the change times allowed (minutes).
 */
public class TrackSearchRequest {
    public final int[] from;
    public final int[] to;
    /**
     * Indexed like from; it may be null or shorter, and a missing entry counts as no walk.
     */
    public final int[] fromMinutes;
    public final int[] toMinutes;
    /**
     * false: only direct trips are searched.
     */
    public final boolean changes;
    public final TransitDataModel model;
    public final int minute;
    public final ConstJ.DNI dayType;
    public final int cityId;
    public final int changeTime;
    /**
     * Upper bound on the change time, passed on to DualTrack.create with changeTime.
     */
    public final int maxChangeTime;

    public TrackSearchRequest(int[] from, int[] to, int[] fromMinutes, int[] toMinutes, boolean changes,
                              TransitDataModel model, int minute, ConstJ.DNI dayType, int cityId,
                              int changeTime, int maxChangeTime) {
        this.from = from;
        this.to = to;
        this.fromMinutes = fromMinutes;
        this.toMinutes = toMinutes;
        this.changes = changes;
        this.model = model;
        this.minute = minute;
        this.dayType = dayType;
        this.cityId = cityId;
        this.changeTime = changeTime;
        this.maxChangeTime = maxChangeTime;
    }
}
