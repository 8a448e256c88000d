/*
 * Reads a TR2 stop's neighbours from the route-search section of the file when asked, and lists
 * the lines calling there from the stop's patterns. The neighbours field is an offset relative to
 * model.header.offset2. readNeighbours seeks through the BinaryInput the caller passes in, so
 * every call moves that input's position. Neighbour values are indexes into model.stops.
 */
package com.jaltevik;

import java.util.ArrayList;
import java.util.List;

/**
 * A TR2 stop with its links in the network: the stops one ride away after it and before it, read
 * from the file when asked for (the route search's part of the .tr2 file).
 */
public class Stop extends BaseStop {
    /** Byte position of the stop's neighbour record, from the start of that section. */
    public int neighbours;
    /** The posts of this stop on the map; none until FavoritesListModel.prepareStops sets them. */
    public List<Stop> subStops = new ArrayList<Stop>();

    public String getSortName() {
        return name;
    }

    /** The line directions calling here (the route search's lines). */
    public List<LineInfo> getLines() {
        ArrayList<LineInfo> lines = new ArrayList<LineInfo>();
        for (PatternInfo pattern : patterns) {
            if (!lines.contains(pattern.line)) {
                lines.add(pattern.line);
            }
        }
        return lines;
    }

    public boolean hasLine(Line line) {
        for (PatternInfo pattern : patterns) {
            // Compares by identity, not equals, so only the very same line object matches.
            if (pattern.line == line) {
                return true;
            }
        }
        return false;
    }

    /** The stop a search takes for this one: the .tr2 file has no posts under a stop, so itself. */
    public Stop getMainStop() {
        return this;
    }

    /** The stops some line reaches after this one without a change. */
    public List<Stop> getNextStops(BinaryInput input) {
        return readNeighbours(input, true);
    }

    /** The stops from which some line reaches this one without a change. */
    public List<Stop> getPreviousStops(BinaryInput input) {
        return readNeighbours(input, false);
    }

    private List<Stop> readNeighbours(BinaryInput input, boolean next) {
        // The record holds the next-stop count, that many stop indexes, then the previous-stop
        // count and its indexes; for next stops the indexes follow this count directly.
        input.seek(model.header.offset2 + neighbours);
        int count = input.readShort();
        if (!next) {
            // Skips the first count and its entries, two bytes each: with 3 next stops the
            // previous count sits 2 + 6 = 8 bytes past the record start.
            input.seek(model.header.offset2 + neighbours + 2 + 2 * count);
            count = input.readShort();
        }
        ArrayList<Stop> result = new ArrayList<Stop>(count);
        for (int i = 0; i < count; i++) {
            // Each value read is used as an index into model.stops without a range check.
            result.add((Stop) model.stops[input.readShort()]);
        }
        return result;
    }
}
