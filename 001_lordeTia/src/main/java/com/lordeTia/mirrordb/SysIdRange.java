/*
 * Half-open range of sys_id bounds, [from, to), where a null bound means unbounded on that side
 * and ALL has neither. split divides the 16-bit space of four-hex-digit prefixes into contiguous
 * ranges for parallel work.
 */
package com.lordeTia.mirrordb;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.util.Assert;

public record SysIdRange(String from, String to) {
    public static final SysIdRange ALL = new SysIdRange(null, null);

    private static final Pattern BOUND_PATTERN = Pattern.compile("[0-9a-f]+");
    private static final int BOUND_LENGTH = 4;
    private static final int MAX_RANGES = 1 << BOUND_LENGTH * 4; // i.e. 65536.

    public SysIdRange {
        // Bounds must be non-empty lowercase hex; length is not checked here, so any number of
        // digits passes.
        Assert.isTrue(from == null || BOUND_PATTERN.matcher(from).matches(), "Invalid lower bound: " + from);
        Assert.isTrue(to == null || BOUND_PATTERN.matcher(to).matches(), "Invalid upper bound: " + to);
    }

    public boolean isAll() {
        return from == null && to == null;
    }

    /**
     * Splits the sys_id space into the requested number of contiguous ranges.
     * The first range has no lower bound, the last has no upper bound.
     * Bounds are of length 4, hex.
     */
    public static List<SysIdRange> split(int count) {
        Assert.isTrue(count > 0 && count <= MAX_RANGES,
                "Count must be between 1 and " + MAX_RANGES + " but was " + count);
        final var ranges = new ArrayList<SysIdRange>(count);
        String from = null;
        for (var i = 1; i < count; i++) {
            // The long cast is needed because i * 65536 exceeds int range for large i. Example,
            // count 3: i=1 gives 21845 = "5555", i=2 gives 43690 = "aaaa", so the ranges are [,
            // 5555), [5555, aaaa), [aaaa, ).
            final var to = String.format("%0" + BOUND_LENGTH + "x", (long) i * MAX_RANGES / count);
            ranges.add(new SysIdRange(from, to));
            from = to;
        }
        // With count 1 the loop never runs and the single range has both bounds null, equal to
        // ALL.
        ranges.add(new SysIdRange(from, null));
        return ranges;
    }

    @Override
    public String toString() {
        // Null bounds print as empty, so ALL renders as "[, )".
        return "[" + (from != null ? from : "") + ", " + (to != null ? to : "") + ")";
    }
}
