/*
 * Collects typed settings in an insertion-ordered map, sends them as one flattened string and
 * rebuilds them from one with unflatten. getInt and getBoolean parse the stored text back, so a
 * set followed by flatten and unflatten returns the same values.
 */
package com.pos.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of name-value pairs that travels to a service as one string, "key1=value1;key2=value2".
 * Names and values must not hold '=' or ';'.
 */
public class PosParameters {
    /**
     * LinkedHashMap keeps the order of first insertion, so set("a", 1) then set("b", true)
     * flattens to "a=1;b=true". Setting a key again changes its value but not its place.
     */
    private final LinkedHashMap<String, String> mMap = new LinkedHashMap<String, String>();

    public void set(String key, int value) {
        mMap.put(key, Integer.toString(value));
    }

    public void set(String key, boolean value) {
        mMap.put(key, value ? "true" : "false");
    }

    /**
     * A missing or non-numeric value gives -1.
     */
    public int getInt(String key) {
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so an absent key lands in
            // the catch as well. A stored -1 cannot be told apart from a missing value.
            return Integer.parseInt(mMap.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean getBoolean(String key) {
        // Only the exact text true counts; TRUE, 1 or a missing key all give false.
        return "true".equals(mMap.get(key));
    }

    public String flatten() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Adds the pairs of a flattened string to this set; null adds nothing and a piece without
     * '=' is skipped.
     */
    public void unflatten(String flattened) {
        if (flattened == null) {
            return;
        }
        // split drops trailing empty pieces, so "a=1;" yields one pair. eq > 0 also skips a piece
        // that starts with '=', and a repeated key keeps its last value.
        for (String pair : flattened.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                mMap.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }
}
