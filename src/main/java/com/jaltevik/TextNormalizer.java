/*
 * Maps departure symbols to legend text from the model's legenda.txt. The legend is loaded lazily
 * and read again whenever the model reports a different ZipFile object. Lookups trim the symbol
 * first, and a symbol absent from the legend comes back trimmed.
 */
package com.jaltevik;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipFile;

/**
 * The city's legend of departure symbols (zip entry legenda.txt: symbol TAB text, one a line):
 * the symbol as the legend lists it, and its text.
 */
public class TextNormalizer {
    public final TransitDataModel model;
    /** The zip the legend was read from; it is read again when the model's zip changes. */
    public ZipFile legendZip;
    public HashMap<String, String> legend = new HashMap<String, String>();

    public TextNormalizer(TransitDataModel model) {
        this.model = model;
    }

    /** The symbol's legend text; the symbol itself when the legend does not list it. */
    public String normalize(String symbol) {
        // Symbol " a " is trimmed to "a" and looked up; unlisted it returns "a".
        String text = legend().get(symbol.trim());
        return text == null ? symbol.trim() : text;
    }

    /**
     * The search form only trims; the legend is not consulted.
     */
    public String normalizeSearch(String symbol) {
        return symbol.trim();
    }

    /**
     * Synchronized so two threads do not load the legend at once or see it half filled.
     */
    private synchronized HashMap<String, String> legend() {
        // Compares zip objects by identity; a reopened zip counts as new.
        if (model.getZipFile() != legendZip) {
            legendZip = model.getZipFile();
            // The old map is dropped, so a zip without legenda.txt gives an empty legend.
            legend = new HashMap<String, String>();
            BufferedReader reader = model.openEntryReader("legenda.txt");
            if (reader != null) {
                try {
                    String row;
                    while ((row = reader.readLine()) != null) {
                        int tab = row.indexOf('\t');
                        // A row needs a tab after at least one character, and rows starting with #
                        // are skipped.
                        if (tab > 0 && !row.startsWith("#")) {
                            // Key and text are trimmed; a repeated symbol keeps its last text.
                            legend.put(row.substring(0, tab).trim(), row.substring(tab + 1).trim());
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    model.logMessage("legenda.txt " + e);
                }
            }
        }
        return legend;
    }
}
