package com.jaltevik;

/**
 * A TR1 route search result, kept sorted in TransitDataModel.history. Declared here only as far
 * as the model needs it; the route search that fills it comes with the route search step.
 */
public abstract class HistoryEntry implements Comparable<HistoryEntry> {
}
