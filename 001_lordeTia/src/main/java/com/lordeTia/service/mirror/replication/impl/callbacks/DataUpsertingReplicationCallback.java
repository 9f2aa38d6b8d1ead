/*
 * Writes each loaded page of records to the mirror target and adds the resulting counts to the
 * job. In dry run it only works out how many rows would be inserted or updated. Otherwise it may
 * stamp a shard number audit column, then inserts or upserts the page into the migration's upsert
 * target using the range's upsert context.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.rotation.ShardTableName;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataUpsertingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        Counts counts;
        MirrorJobData jobData = ctx.getJobData();
        if (jobData.getMirrorJobDryRun().isActive()) {
            // dry run: only compute insert/update counts, nothing is persisted
            Set<String> toInsert = new HashSet<>(sysIdsToLoad);
            Set<String> toUpdate = Set.of();
            // Only diff key-by-key runs know which keys already exist. Keys in the range's dry-run
            // update buffer that were also requested become updates and leave the insert set. With
            // requested {a, b, c} and buffer {b, d}, updates are {b} and inserts {a, c}, giving
            // counts 2, 1, 0.
            if (ctx instanceof DiffKeyByKeyReplicationContext diffCtx) {
                toUpdate = diffCtx.getToDryRunUpdateBuffer(range).stream().filter(sysIdsToLoad::contains).collect(Collectors.toSet());
                toInsert.removeAll(toUpdate);
            }
            counts = new Counts(toInsert.size(), toUpdate.size(), 0L);
        } else {
            // The shard column is added before writing, so it is stored together with the page.
            setShardNumberAuditColumn(records, ctx, jobData);
            Migration migration = ctx.getSourceAndTarget().getMigration();

            // non-incremental views, Snowflake and Fabric Warehouse targets use plain inserts; all others upsert
            if ((jobData.getSync().isViewType() && !jobData.getSync().isIncrementalView()) || jobData.getMirrorDbType() == DatabaseType.SNOWFLAKE || jobData.getMirrorDbType() == DatabaseType.FABRIC_WAREHOUSE) {
                counts = migration.insertRecords(migration.getTargetNameForUpsertDuringMigration(), records, jobData.getSncTable().getMainTable().getSysColumns(), jobData.getUpsertContext(range), jobData.getUpsertConfig());
            } else {
                counts = migration.upsertRecords(migration.getTargetNameForUpsertDuringMigration(), records, jobData.getSncTable().getMainTable().getSysColumns(), jobData.getUpsertContext(range), jobData.getUpsertConfig());
            }
        }
        jobData.getMirrorJobCounts().addCounts(counts);
    }

    private void setShardNumberAuditColumn(RecordList records, C ctx, MirrorJobData jobData) {
        // Only rotation to a single table records a shard, and the number is taken from the
        // synchronization table's name.
        if (jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE) {
            setAuditValueForColumn(
                    records,
                    MirrorColumn.getShardNameAuditColumn(auditColumnsConfig),
                    ShardTableName.getShardNumber(ctx.getSourceAndTarget().getSynchronizationTable().getName())
            );
        }
    }

    /**
     * Registers the column on the page and sets the given value under its name, as the audit
     * callback does for dates.
     */
    private void setAuditValueForColumn(RecordList records, MirrorColumn column, Object value) {
        records.getColumns().add(column);
        records.addColumn(column.getName(), value);
    }
}
