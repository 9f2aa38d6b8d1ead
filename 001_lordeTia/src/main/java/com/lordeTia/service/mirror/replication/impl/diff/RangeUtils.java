/*
 * Turns sys_id ranges into fixed-width log labels built from the first two characters of each
 * endpoint. A range from "abc" to "f" gives "[ab..f ]". Labels for every range produced by
 * splitting the single full range into 1 to 15 parts are computed once at class initialisation and
 * then looked up. Other ranges are formatted on demand.
 */
package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSplitter;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSplitterImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class RangeUtils {

    private static final int WIDELY_USED_RANGES_SPLIT_COUNT = 15;
    private static final int SHORT_MAX_LENGTH = 2;

    /**
     * Initial capacity for the label; the string itself is one bracket, two characters, two dots,
     * two characters and one bracket.
     */
    private static final int TOTAL_LENGTH_OF_SHORT_STRING = SHORT_MAX_LENGTH + 2 + SHORT_MAX_LENGTH + 2;

    /**
     * Computed during class initialisation, when SINGLE_RANGE is split into each part count from 1
     * to 15.
     */
    private static final Map<Range<String>, String> WIDELY_USED_RANGES = getWidelyUsedRanges();

    private RangeUtils() {
    }

    public static String toShortString(Range<String> range) {
        if (range == null) {
            return "[  ..  ]";
        }

        String shortString = WIDELY_USED_RANGES.get(range);
        if(shortString != null){
            return shortString;
        }

        return toShortStringInternal(range);
    }

    private static String toShortStringInternal(Range<String> range) {
        StringBuilder sb = new StringBuilder(TOTAL_LENGTH_OF_SHORT_STRING);

        sb.append("[");

        // Guava's lowerEndpoint and upperEndpoint throw IllegalStateException for an unbounded
        // side, so only a bounded range that misses the cache can be formatted here.
        appendShortEndpoint(range.lowerEndpoint(), sb);

        sb.append("..");

        appendShortEndpoint(range.upperEndpoint(), sb);

        sb.append("]");

        return sb.toString();
    }

    /**
     * Truncates endpoints to two characters and pads shorter ones with spaces, so every label has
     * the same width.
     */
    private static void appendShortEndpoint(String endpoint, StringBuilder sb) {
        for (int i = 0; i < SHORT_MAX_LENGTH; i++) {
            if (i < endpoint.length()) {
                sb.append(endpoint.charAt(i));
            } else {
                sb.append(" ");
            }
        }
    }

    /**
     * The single full range logs as empty text; any other range gives its label followed by one
     * space.
     */
    public static String formatForLog(Range<String> range) {
        if (SysIdRangeSplitter.SINGLE_RANGE.equals(range)) {
            return "";
        }
        return toShortString(range) + " ";
    }

    private static Map<Range<String>, String> getWidelyUsedRanges() {
        SysIdRangeSplitterImpl sysIdRangeSplitter = new SysIdRangeSplitterImpl();
        Map<Range<String>, String> widelyUsedRanges = new HashMap<>();

        for (int i = 1; i <= WIDELY_USED_RANGES_SPLIT_COUNT; i++) {
            for (Range<String> range : sysIdRangeSplitter.split(SysIdRangeSplitter.SINGLE_RANGE, i)) {
                widelyUsedRanges.put(range, toShortStringInternal(range));
            }
        }

        return widelyUsedRanges;
    }

    /**
     * Joins labels with ", "; an empty list gives an empty string.
     */
    public static String formatForLog(ImmutableList<Range<String>> ranges) {
        return ranges.stream().map(RangeUtils::toShortString).collect(Collectors.joining(", "));
    }
}
