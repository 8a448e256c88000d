package com.jaltevik;

import java.io.IOException;

/**
 * The timetable file a TR2 route search reads the stops' neighbours from (TrackQuery.timetable):
 * the model's DbFile.
 */
public interface Timetable {
    /** A new reader at the start of the file; the caller closes it. */
    BinaryInput openInput() throws IOException;
}
