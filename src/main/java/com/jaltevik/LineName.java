/*
 * Compares and hashes line names by their text, so equal names find each other as hash map keys.
 */
package com.jaltevik;

/**
 * A line's name ("1", "N2"), shared by its directions; equal when the names are equal.
 */
public class LineName {
    public final String value;

    /**
     * value must be non-null, because equals and hashCode both call methods on it.
     */
    public LineName(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LineName && ((LineName) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
