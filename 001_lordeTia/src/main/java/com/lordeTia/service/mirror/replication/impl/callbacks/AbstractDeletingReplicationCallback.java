/*
 * Turns each loaded page of deletion records into deletes on the mirror target. For every page,
 * the value in the subclass-named column of each row is read as a String id. These ids are wrapped
 * in a single-column sys_id record list and deleted through the context's migration. The returned
 * counts are added to the job's counts.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractDeletingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        MirrorJobData jobData = ctx.getJobData();
        // One id per row, in page order; the cast expects the deleted-id column to hold strings.
        List<String> sysIdsToDelete = records.stream().map(row -> (String) row.getRawValue(getDeletedIdColumnName())).collect(Collectors.toList());
        SysColumns sncTableColumns = jobData.getSncTable().getMainTable().getSysColumns();

        String sysIdColumnName = sncTableColumns.getSysIdColumnName();
        MirrorColumn sysIdMirrorColumn = jobData.getMirrorColumns().getCopy().findColumnByOriginalName(sysIdColumnName);
        // Only the sys_id column is sent, so the delete matches target rows by sys_id alone.
        RecordList sysIdRecords = new RecordList(MirrorColumns.of(sysIdMirrorColumn), sysIdColumnName, sysIdsToDelete);

        Counts counts = ctx.getSourceAndTarget().getMigration().deleteRecords(ctx.getSourceAndTarget().getMigration().getTargetName(), ctx.getSourceAndTarget().getMigration().getTargetNameForUpsertDuringMigration(), sysIdRecords, sncTableColumns);
        jobData.getMirrorJobCounts().addCounts(counts);
    }

    protected abstract String getDeletedIdColumnName();
}
