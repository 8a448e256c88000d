/*
 * A single switch a screen flips to turn a model's text filtering on or off.
 */
package com.jaltevik;

/**
 * The text search over a model's stops, switched off while the stops are sorted by distance.
 */
public interface SearchProvider {
    void setEnabled(boolean enabled);
}
