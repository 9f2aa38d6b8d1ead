package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;
import com.lordeTia.streamingComparator.ComparisonResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gets the diff from {@link ComparisonResult} after each keys batch and deletes all
 * records that were removed.
 *
 * @param <C> Expected replication context instance {@link DiffKeyByKeyReplicationContext}.
 */
@Component
public class DiffDeletingReplicationCallback<C extends DiffKeyByKeyReplicationContext> extends AbstractDiffDeletingReplicationCallback<C> {

    @Autowired
    private TaskLogger taskLogger;

    /**
     * Gets diff from the comparison result of the range's comparator context
     * and deletes it immediately.
     *
     * @param range Range which was loaded.
     * @param keys  Keys object as received from Service Now.
     * @param ctx   Context object.
     */
    @Override
    public void afterKeysLoaded(Range<String> range, Keys keys, int batchNumber, C ctx) {
        // The comparison is taken from this range's comparator context, so each keys batch deletes
        // only what was found removed in that range.
        ComparisonResult comparison = ctx.getComparatorCtx(range).getComparisonResult();

        // When nothing was removed, deleteRecords is not called and only a debug line is written.
        if (comparison.removedSysIds().isEmpty()) {
            taskLogger.logDebug("Keys batch: %,03d. No records to delete.", batchNumber, getClass());
        } else {
            // The format %,03d pads the batch number to at least three digits with grouping, so 7
            // becomes 007 and 1234 becomes 1,234.
            taskLogger.logDebug("Keys batch: %,03d. Records to delete: %,d.",
                batchNumber,
                comparison.removed().size(),
                getClass()
            );

            deleteRecords(ctx, comparison.removedSysIds());
        }
    }
}
