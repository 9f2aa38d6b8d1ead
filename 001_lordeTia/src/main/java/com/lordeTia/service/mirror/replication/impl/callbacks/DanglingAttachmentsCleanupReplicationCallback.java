/*
 * Before an attachment or archive-attachment replication, removes attachment rows that the mirror
 * database reports as dangling from the mirror table. It reads them in batches from the mirror
 * database service and deletes each batch's sys_ids through the context's migration. It repeats
 * while the response says more remain. Other sync types return at once.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.BatchResponse;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class DanglingAttachmentsCleanupReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    private final TaskLogger taskLogger;
    private final MirrorDatabases mirrorDatabases;
    private final SyncRunInterruptionChecker interruptionChecker;

    public DanglingAttachmentsCleanupReplicationCallback(TaskLogger taskLogger,
                                                         MirrorDatabases mirrorDatabases,
                                                         SyncRunInterruptionChecker interruptionChecker) {
        this.taskLogger = taskLogger;
        this.mirrorDatabases = mirrorDatabases;
        this.interruptionChecker = interruptionChecker;
    }

    @Override
    public void beforeReplication(C ctx) {
        MirrorJobData jobData = ctx.getJobData();
        SynchronizationEntity sync = jobData.getSync();
        if (!sync.isAttachmentOrArchiveAttachmentType()) {
            return;
        }

        taskLogger.log("Cleaning dangling attachments.", getClass());

        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId());
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();
        BatchResponse<AttachmentDto> result;

        // The loop body always runs at least once, so an empty first batch still logs a zero count
        // before stopping.
        do {
            result = mirrorDatabaseService.getBatchOfDanglingAttachments(sync.getMirrorTableName());
            taskLogger.log("Loaded dangling attachments count: {}", result.data().size(), getClass());

            if (!result.data().isEmpty()) {
                taskLogger.log("Deleting dangling attachments.", getClass());
                // Null entries are dropped before sys_ids are taken, so a null in the batch is
                // skipped instead of breaking the mapping.
                Stream<String> sysIdStream = result.data().stream().filter(Objects::nonNull).map(AttachmentDto::getSysId);

                // The mirror table name serves as both target arguments; the returned counts are
                // not added to the job counts, so these deletes do not appear in the activity
                // totals.
                ctx.getSourceAndTarget().getMigration().deleteRecords(sync.getMirrorTableName(),
                        sync.getMirrorTableName(), RecordList.ofSysIdColumns(sysIdStream),
                        jobData.getSncTable().getMainTable().getSysColumns());

                taskLogger.log("Deleted dangling attachments.", getClass());
            }

            // Checked after every batch, so a stop request ends the cleanup between batches.
            interruptionChecker.check();
        } while (result.hasNext());

        taskLogger.log("Finished cleaning dangling attachments.", getClass());
    }
}
