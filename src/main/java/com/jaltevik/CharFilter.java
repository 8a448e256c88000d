/*
 * Cuts a string down to its letters, digits and whitelisted characters and keeps their order; the
 * letter and digit test is Unicode-wide, so accented letters stay.
 */
package com.jaltevik;

/**
 * Keeps letters, digits and the given extra characters; drops everything else.
 */
public class CharFilter {

    /**
     * A null src throws NullPointerException at its first length call.
     */
    public static String filter(String src, char... allowed) {
        StringBuilder sb = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            // Example: filter("A-b c!", '-') keeps A, -, b and c and gives "A-bc"; with no allowed
            // characters only letters and digits pass.
            if (Character.isLetterOrDigit(c) || new String(allowed).indexOf(c) >= 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
