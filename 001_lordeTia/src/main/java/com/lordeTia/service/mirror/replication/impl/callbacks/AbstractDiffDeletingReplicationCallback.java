/*
 * Deletes mirrored rows by key for diff-based replication and reports the deleted total when
 * replication ends. Subclasses call deleteRecords with the keys to remove; it checks for
 * interruption, delegates to doDelete and adds the result to the job counts. doDelete picks one of
 * four paths: dry run, attachment tables, archive workflow, or a sys_id delete through the
 * deleted-data support. afterReplication copies the accumulated deleted count into the activity
 * log.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.impl.MirrorAuditColumns;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobCounts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public abstract class AbstractDiffDeletingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private ActivityLogService activityLogService;

    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;

    @Autowired
    private MirrorAuditColumns mirrorAuditColumns;

    /**
     * Shared by every call on this callback instance and built with the literal column name
     * sys_id.
     */
    private final PersistDeletedDataSupport persistDeletedDataSupport = new PersistDeletedDataSupport("sys_id");

    protected void deleteRecords(C ctx, List<String> keysToDelete) {
        MirrorJobData jobData = ctx.getJobData();

        // Full load views are rejected before anything is deleted, so callers must not reach this
        // path for them.
        Assert.isTrue(!jobData.getSync().isFullLoadView(), "Full load view not expected.");

        // Checking here lets a requested stop end the run before the delete is issued.
        interruptionChecker.check();
        jobData.getMirrorJobCounts().addCounts(doDelete(jobData, ctx.getSourceAndTarget(), keysToDelete));
    }

    protected Counts doDelete(MirrorJobData jobData, ReplicationSourceAndTarget sourceAndTarget, List<String> keysToDelete) {
        Counts counts;
        // In dry run nothing is deleted: the keys go to the dry-run writer and each key counts as
        // one deletion, so 3 keys give a deleted count of 3.
        if (jobData.getMirrorJobDryRun().isActive()) {
            jobData.getMirrorJobDryRun().getWriter().write(DryRunResultType.DELETE, keysToDelete);
            counts = Counts.newWithDeletedCount(keysToDelete.size());
        } else if (SnowEntityDefinitionType.ATTACHMENT == jobData.getSync().getSnowObject().getType()) {
            counts = Counts.newWithZeros();
            // Attachment syncs delete the same keys from every source and target of the job, not
            // only the one passed in, and sum their counts; the target name serves as both target
            // arguments.
            for (SourceAndTarget attachmentSourceAndTarget : jobData.getSourceAndTargetList()) {
                counts = counts.add(attachmentSourceAndTarget.getMigration().deleteRecords(attachmentSourceAndTarget.getMigration().getTargetName(), attachmentSourceAndTarget.getMigration().getTargetName(), RecordList.ofSysIdColumns(keysToDelete), jobData.getSncTable().getMainTable().getSysColumns()));
            }
        } else if (jobData.getSync().isArchiveWorkflow()) {
            // Archive workflows never delete, so any key reaching here fails the assertion.
            Assert.isTrue(keysToDelete.isEmpty(), "Nothing should be deleted.");
            counts = Counts.newWithZeros();
        } else {
            MirrorColumn sysIdMirrorColumn = jobData.getMirrorColumns().getCopy().findColumnByOriginalName(jobData.getSncTable().getMainTable().getSysColumns().getSysIdColumnName());
            MirrorColumns mirrorColumns;
            // When deletes go through intermediary files, the deleted-on audit column is sent
            // along with sys_id.
            if (jobData.usesDeleteViaIntermediaryFiles()) {
                mirrorColumns = MirrorColumns.of(sysIdMirrorColumn, mirrorAuditColumns.getDeletedOnAuditColumn());
            } else {
                mirrorColumns = MirrorColumns.of(sysIdMirrorColumn);
            }
            RecordList recordsToDelete = new RecordList(mirrorColumns, jobData.getSncTable().getMainTable().getSysColumns().getSysIdColumnName(), keysToDelete);
            Migration migration = sourceAndTarget.getMigration();
            Long mirrorDbId = jobData.getSync().getMirrorDbPriorityId();
            MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);

            // A fresh counts object is passed, so only the deleted count read from the result
            // below reaches the job counts, through the caller.
            Counts deletedCount = persistDeletedDataSupport.deleteRecords(recordsToDelete, migration, jobData.getSncTable().getMainTable(), mirrorColumns, new MirrorJobCounts(null), mirrorDatabaseWrapper.currentDateProvider(), jobData.usesDeleteViaIntermediaryFiles());
            counts = Counts.newWithDeletedCount(deletedCount.getDeletedCount());
        }
        return counts;
    }

    @Override
    public void afterReplication(C ctx) {
        MirrorJobData jobData = ctx.getJobData();
        ActivityLogEntity log = jobData.getActivityLog();
        log.setDeletedCount(jobData.getMirrorJobCounts().getDeletedCount());
        // The total to delete is set equal to the deleted count, so the log shows all deletions as
        // complete.
        log.setTotalToDelete(jobData.getMirrorJobCounts().getDeletedCount());
        activityLogService.updateChangeableFields(log);
    }
}
