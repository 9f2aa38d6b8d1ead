/*
 * After each page is loaded, inspects the upsert context of the range. If the last batch failed,
 * it logs the failure and throws a LordeTiaException that carries the context's exception.
 * Otherwise, any attachment failure only flags the job status with a warning. Two configuration
 * flags shape the failure path: whether failing records are skipped and whether their sys_ids are
 * logged.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UpsertErrorsHandlingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {

    @Autowired
    private TaskLogger taskLogger;

    /**
     * This property has no default, and it gates both the sys_id listing and the skipped-count
     * suffix of the thrown message.
     */
    @Value("${lordeTia.mirrorTable.skipFailingRecords}")
    private boolean skipFailingRecordsActive;

    /**
     * The default is true, so while skipping is active the failed sys_ids are logged unless this
     * property turns that off.
     */
    @Value("${lordeTia.mirrorTable.logFailingRecordSysId:true}")
    private boolean logFailingRecordSysId;

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        final UpsertContext upsertContext = ctx.getJobData().getUpsertContext(range);
        if (upsertContext.lastBatchFailed()) {

            taskLogger.logError("The synchronization has failed.", this.getClass());

            if(skipFailingRecordsActive && logFailingRecordSysId){
                taskLogger.logError("SysIds of records LordeTia failed to insert or update: %s",
                        StringUtilsExtension.join(upsertContext.getFailedSysIds(), ", "), this.getClass());
            }

            // The suffix stays empty unless skipping is active; with 3 failed records, for
            // example, the message becomes "Failed to upsert data. Skipped records: 3".
            String skippedMessage = "";
            if(skipFailingRecordsActive){
                skippedMessage = " Skipped records: " + upsertContext.getTotalFailedRecordsCount();
            }

            throw new LordeTiaException("Failed to upsert data." + skippedMessage, upsertContext.getException());
        }

        // if upsert of some attachment failed, set warning
        if (upsertContext.getAttachmentFailureCount() > 0 || upsertContext.getAttachmentEncryptedFailureCount() > 0) {
            // This is reached only when the last batch did not fail, and a count above zero in
            // either attachment counter is enough to set the warning.
            ctx.getJobData().status().setHasWarning(true);
        }
    }

}
