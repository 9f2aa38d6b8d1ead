/*
 * After each keys batch of a range is loaded, passes the sys_ids that the range's comparison
 * marked as removed to deleteRecords. It logs the batch number and the removed count, or a
 * no-deletion message when the batch removed nothing.
 */
package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.impl.callbacks.AbstractDiffDeletingReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.fast_delete.FastDiffReplicationContext;
import com.lordeTia.streamingComparator.ComparisonResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FastDiffDeletingReplicationCallback<C extends FastDiffReplicationContext> extends AbstractDiffDeletingReplicationCallback<C> {

    @Autowired
    private TaskLogger taskLogger;

    @Override
    public void afterKeysLoaded(Range<String> range, Keys keys, int batchNumber, C ctx) {
        ComparisonResult comparison = ctx.getComparisonResult(range);

        // Without a comparison result, the batch is logged and skipped and nothing is deleted.
        if(comparison == null){
            taskLogger.log("No comparison result found.", this.getClass());
            return;
        }

        if(comparison.removedSysIds().isEmpty()){
            taskLogger.log("Keys batch: %,03d. No records to delete.", batchNumber, this.getClass());
        }else {
            // %,03d pads the batch number to at least three digits, so batch 7 is logged as 007.
            taskLogger.log("Keys batch: %,03d. Records to delete: %,d.", batchNumber, comparison.removed().size(), this.getClass());
            deleteRecords(ctx, comparison.removedSysIds());
            ctx.getPerActivityLogMutex().updateLog(activityLog -> {
            });
        }
    }
}
