/*
 * Wraps the path of a city's TR2 file. Each openInput call opens a new BinaryInput on it, which
 * the caller closes, as DataCache.getTrips does in its finally block.
 */
package com.jaltevik;

import java.io.File;
import java.io.IOException;

/**
 * A city's .tr2 file (<dataDir><code>.tr2), which FavoritesListModel.loadDatabase loads and whose
 * trips and stop neighbours are read later, when they are needed.
 */
public class DbFile implements Timetable {
    public final File file;

    public DbFile(String path) {
        file = new File(path);
    }

    @Override
    public BinaryInput openInput() throws IOException {
        return new BinaryInput(file);
    }
}
