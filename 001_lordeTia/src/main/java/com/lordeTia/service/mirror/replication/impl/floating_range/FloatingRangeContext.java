/*
 * Tracks, for one replication, the current floating window inside each full SysId range. move asks
 * the FloatingRangeSupport for the next window, based on the last seen SysIds and the previous
 * window. isFinished reports when that window has reached the full range's upper end. The support
 * starts as the disabled no-op, whose create returns null, so no windows exist until
 * setFloatingRangeSupport installs an enabled one.
 */
package com.lordeTia.service.mirror.replication.impl.floating_range;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This context exists only for the duration of a replication and holds the algorithm specific context
 */
public class FloatingRangeContext {
    private FloatingRangeSupport floatingRangeSupport = FloatingRangeSupport.createNoop();
    /**
     * Keyed by the full range; a null from create is stored as Optional.empty because
     * ConcurrentHashMap rejects null values.
     */
    private final Map<Range<String>, Optional<Range<String>>> floatingRanges = new ConcurrentHashMap<>();


    /**
     * Returns false while no window is stored for the range.
     */
    public boolean isFinished(Range<String> range) {
        Range<String> floatingRange = get(range);
        String upperEndpointOfFloatingRange = floatingRange != null ? floatingRange.upperEndpoint() : null;
        return Objects.equals(range.upperEndpoint(), upperEndpointOfFloatingRange);
    }

    public Range<String> get(Range<String> range) {
        var floatingRange = floatingRanges.get(range);
        return floatingRange != null && floatingRange.isPresent() ? floatingRange.get() : null;
    }

    public void setFloatingRangeSupport(FloatingRangeSupport floatingRangeSupport) {
        this.floatingRangeSupport = floatingRangeSupport;
    }

    public boolean isEnabled() {
        return floatingRangeSupport.isEnabled();
    }

    public FloatingRangeSupport getFloatingRangeSupport() {
        return floatingRangeSupport;
    }

    public void move(Range<String> fullRange, LastSysIds lastSysIds) {
        Range<String> lastFloatingRange = get(fullRange);

        Range<String> newFloatingRange = floatingRangeSupport.create(fullRange, lastSysIds, lastFloatingRange);
        floatingRanges.put(fullRange, newFloatingRange == null ? Optional.empty() : Optional.of(newFloatingRange));
    }
}
