/*
 * Builds the sorted, immutable column list for a job whose replication goes through intermediary
 * files. It starts from the job's columns to sync and appends audit columns according to the
 * target's settings: created-on when data is stored to files, deleted-on for a FABRIC_WAREHOUSE
 * target, a soft-delete flag when one is configured, and shard name when shards share one table.
 * The combined list is then sorted with the column mappings' order, falling back to a nice-sorted
 * order that knows view prefixes. The result is logged before it is returned.
 */
package com.lordeTia.service.mirror.tasks.replication.intermediaryFile;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.dto.NiceSortedMirrorColumnsComparator;
import com.lordeTia.dto.OrderPreservingMirrorColumnsComparator;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.impl.AuditColumnsEnhancer;
import com.lordeTia.mirrordb.impl.MirrorAuditColumns;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.logger.impl.ColumnsLogger;
import com.lordeTia.service.mirror.replication.ReplicationConfig;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class IntermediaryFileMirrorColumns {

    private final MirrorAuditColumns mirrorAuditColumns;
    private final MirrorDatabases mirrorDatabases;
    private final ColumnsLogger columnsLogger;
    private final AuditColumnsEnhancer auditColumnsEnhancer;

    public IntermediaryFileMirrorColumns(MirrorAuditColumns mirrorAuditColumns, MirrorDatabases mirrorDatabases, ColumnsLogger columnsLogger, AuditColumnsEnhancer auditColumnsEnhancer) {
        this.auditColumnsEnhancer = auditColumnsEnhancer;
        this.mirrorAuditColumns = mirrorAuditColumns;
        this.mirrorDatabases = mirrorDatabases;
        this.columnsLogger = columnsLogger;
    }

    public MirrorColumnsImmutable get(MirrorJobData jobData) {
        MirrorColumns mirrorColumns = jobData.getMirrorColumnsToSync();
        boolean shardsInSingleTable = jobData.getSync().shardsInSingleTable();
        // The replication config is looked up once through the sync's priority mirror DB id, and
        // it drives both the cloud-storage and soft-delete decisions.
        ReplicationConfig replicationConfig = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId()).getReplicationConfig();
        boolean isCloudStorage = replicationConfig.storesDataToFiles();
        boolean addMirrorDeletedColumn = jobData.getMirrorDbType() == DatabaseType.FABRIC_WAREHOUSE;
        // The options and delete config are null-checked before use, so jobs without them simply
        // get no flag column; the flag is also skipped when the replication config does not use a
        // database.
        Optional<MirrorColumn> softDeleteFlagColumn = replicationConfig.usesDatabase() && jobData.getOptions() != null && jobData.getOptions().getDeleteConfig() != null ?
                auditColumnsEnhancer.getSoftDeleteFlag(jobData.getOptions().getDeleteConfig()) : Optional.empty();
        // Only a capacity hint for the builder: for example, 10 synced columns with cloud storage
        // and shards in a single table give 10 + 1 + 1 = 12.
        int columnCount = mirrorColumns.size() + (isCloudStorage ? 1 : 0) + (shardsInSingleTable ? 1 : 0) + (addMirrorDeletedColumn ? 1 : 0) + (softDeleteFlagColumn.isPresent() ? 1 : 0);
        ImmutableList.Builder<MirrorColumn> newMirrorColumns = ImmutableList.builderWithExpectedSize(columnCount);
        // The order of the appends below does not fix the final order, because the list is
        // re-sorted; Guava's sortedCopyOf is stable, so only columns the comparator ranks equal
        // keep this order.
        newMirrorColumns.addAll(mirrorColumns);
        if (isCloudStorage) {
            newMirrorColumns.add(mirrorAuditColumns.getCreatedOnAuditColumn());
        }
        if (addMirrorDeletedColumn) {
            newMirrorColumns.add(mirrorAuditColumns.getDeletedOnAuditColumn());
        }
        softDeleteFlagColumn.ifPresent(newMirrorColumns::add);
        if (shardsInSingleTable) {
            newMirrorColumns.add(mirrorAuditColumns.getShardNameAuditColumn());
        }

        final ColumnMappings columnMappings = jobData.getSync().getColumnMappings();
        Map<String, Long> orderMappings = columnMappings.getOrderMappings();
        ViewInfo viewInfo = jobData.getSncTable().getMainTable().viewInfo();
        // For a view, a comparator is built from the view's prefixes; otherwise the shared
        // INSTANCE is used.
        NiceSortedMirrorColumnsComparator niceSortedMirrorColumnsComparator = viewInfo.isView() ? new NiceSortedMirrorColumnsComparator(ImmutableList.copyOf(viewInfo.prefixes())) :
                NiceSortedMirrorColumnsComparator.INSTANCE;
        // The order mappings from the sync's column mappings are consulted first, with the
        // nice-sorted comparator passed in for the remaining ordering.
        Comparator<MirrorColumn> comparator = new OrderPreservingMirrorColumnsComparator(niceSortedMirrorColumnsComparator, orderMappings);
        MirrorColumnsImmutable resultColumns = new MirrorColumnsImmutable(ImmutableList.sortedCopyOf(comparator, newMirrorColumns.build()));
        columnsLogger.logSortedMirrorColumns(resultColumns);
        return resultColumns;
    }
}
