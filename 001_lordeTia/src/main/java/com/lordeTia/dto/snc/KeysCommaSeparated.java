package com.lordeTia.dto.snc;

import java.util.Objects;

/**
 * Gives the first and last key of comma separated keys without splitting the whole string.
 */
public class KeysCommaSeparated {
    private final String commaSeparatedKeys;
    public KeysCommaSeparated(String commaSeparatedKeys) {
        this.commaSeparatedKeys = Objects.requireNonNullElse(commaSeparatedKeys, "");
    }

    public String getLast() {
        int lastCommaIdx = commaSeparatedKeys.lastIndexOf((int) ',');
        // Only a comma after position 0 counts: "a,b" gives "b", "a," gives "", and ",a" is
        // returned whole.
        if (lastCommaIdx > 0) {
            // find value till the end of string
            return commaSeparatedKeys.substring(lastCommaIdx + 1);
        }
        return commaSeparatedKeys;
    }
    public String getFirst() {
        int lastCommaIdx = commaSeparatedKeys.indexOf((int) ',');
        // "a,b" gives "a". A string starting with a comma, or with none, is returned whole.
        if (lastCommaIdx > 0) {
            return commaSeparatedKeys.substring(0, lastCommaIdx);
        }
        return commaSeparatedKeys;
    }

    @Override
    public String toString() {
        return commaSeparatedKeys;
    }
}
