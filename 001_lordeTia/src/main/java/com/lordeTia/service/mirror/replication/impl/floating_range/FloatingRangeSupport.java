package com.lordeTia.service.mirror.replication.impl.floating_range;

import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.logging.TaskLoggerNoop;
import com.lordeTia.service.mirror.replication.impl.split.SingleSysIdRange;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.math.BigInteger;

/**
 * This class exists only for the duration of a replication and holds the algorithm specific context
 */
public class FloatingRangeSupport  {
    private static final SingleSysIdRange SINGLE_SYS_ID_RANGE = SingleSysIdRange.getInstance();
    private final FloatingRangeStats floatingRangeStats;
    private final BigInteger size;
    private final boolean enabled;
    private final TaskLogger taskLogger;

    public FloatingRangeSupport(BigInteger size, Integer batchSize, TaskLogger taskLogger) {
        this(size, batchSize, taskLogger, true);
    }
    public FloatingRangeSupport(BigInteger size, Integer batchSize, TaskLogger taskLogger, boolean enabled) {
        this.size = size;
        this.taskLogger = taskLogger;
        this.enabled = enabled;
        floatingRangeStats = new FloatingRangeStats(batchSize);
    }

    /**
     * Disabled: create always returns null and captureStats records nothing.
     */
    public static FloatingRangeSupport createNoop() {
        return new FloatingRangeSupport(BigInteger.ZERO, 0, new TaskLoggerNoop(), false);
    }

    /**
     * Creates a range from the lower endpoint of the given range up to a floating upper bound.
     * The upper bound lies {@code size} positions after the first of the last SysIds, or after the lower endpoint
     * when no SysIds are given, and never goes beyond the upper endpoint of the given range.
     */
    public Range<String> create(Range<String> range, LastSysIds lastSysIds, Range<String> lastFloatingRange) {
        if (enabled == false) {
            return null;
        }

        // no new SysIds: keep the last floating range
        if (lastFloatingRange != null && (lastSysIds == null || lastSysIds.isEmpty())) {
            return lastFloatingRange;
        }

        BigInteger floatingUpperBoundPosition;
        if (lastSysIds != null) {
            String lastSysId = lastSysIds.getFirst();
            BigInteger lastSysIdPosition = SINGLE_SYS_ID_RANGE.getPosition(lastSysId);
            // A position of -1 or below marks an invalid SysId. The upper bound then goes to the
            // last position, and the clamp below cuts it to the full range's upper endpoint, so
            // the whole range is requested at once.
            if (lastSysIdPosition.compareTo(BigInteger.valueOf(-1)) > 0) {
                floatingUpperBoundPosition = SINGLE_SYS_ID_RANGE.getPositionOfNthFullLengthSysId(
                        lastSysIdPosition, this.size);
            } else {
                floatingUpperBoundPosition = SINGLE_SYS_ID_RANGE.getSize().subtract(BigInteger.valueOf(1));

                taskLogger.log("Received invalid SysId: %s. Turning off floating range to be able to continue.",
                        lastSysId, getClass());
                taskLogger.log("Floating range improves replication times. Consider fixing the SysId.", getClass());
            }

        } else {
            // First move with no SysIds: the window starts at the lower endpoint and spans size
            // positions.
            BigInteger lowerRangePosition = SINGLE_SYS_ID_RANGE.getPosition(range.lowerEndpoint());
            floatingUpperBoundPosition = lowerRangePosition.add(this.size);
        }

        // Clamped so the floating range never passes the full range; reaching its upper endpoint
        // is what isFinished checks.
        BigInteger maxUpperBoundPosition = SINGLE_SYS_ID_RANGE.getPosition(range.upperEndpoint());
        floatingUpperBoundPosition = min(floatingUpperBoundPosition, maxUpperBoundPosition);

        String floatingUpperBound = SINGLE_SYS_ID_RANGE.getNthString(floatingUpperBoundPosition);
        // Keeps the upper bound at or above the lower endpoint, because Range.closed throws
        // IllegalArgumentException when lower is greater than upper.
        floatingUpperBound = floatingUpperBound.compareTo(range.lowerEndpoint()) >= 0 ? floatingUpperBound : range.lowerEndpoint();

        return Range.closed(range.lowerEndpoint(), floatingUpperBound);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only an enabled support records stats, so the no-op instance keeps an empty summary.
     */
    public void captureStats(Range<String> fullRange, Integer recordsInBatch) {
        if (isEnabled()) {
            floatingRangeStats.store(fullRange, recordsInBatch);
        }
    }

    public String getStats() {
        return floatingRangeStats.toString();
    }

    private BigInteger min(BigInteger left, BigInteger right) {
        return left.compareTo(right) < 0 ? left : right;
    }
}
