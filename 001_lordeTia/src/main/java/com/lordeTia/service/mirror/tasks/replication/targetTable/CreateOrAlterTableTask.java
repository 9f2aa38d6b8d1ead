/*
 * Builds the column list for regular and archive tables and hands the schema changes for an
 * existing table to the migration. The synced columns are the job's own columns plus created-on
 * and updated-on audit columns, an optional deleted-on column and, for single-table rotation, a
 * shard-name column. The task runs only when the mirror database's replication config uses a
 * database.
 */
package com.lordeTia.service.mirror.tasks.replication.targetTable;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.stereotype.Component;

@Component
public class CreateOrAlterTableTask extends AbstractCreateOrAlterTableTask {

    @Override
    protected MirrorColumns getColumnsToSync(MirrorJobData jobData) {
        // we return original SNC columns
        MirrorColumns columnsToSync = jobData.getMirrorColumns().getCopy();

        columnsToSync.add(mirrorAuditColumns.getCreatedOnAuditColumn());
        columnsToSync.add(mirrorAuditColumns.getUpdatedOnAuditColumn());

        optionallyAddDeletedOnColumn(jobData, columnsToSync);

        // Only the TO_SINGLE_TABLE rotation adds the shard-name column. Any other value, including
        // null, leaves it out.
        if (jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE) {
            columnsToSync.add(MirrorColumn.getShardNameAuditColumn(auditColumnsConfig));
        }

        return columnsToSync;
    }

    @Override
    protected MirrorColumnsDiff updateTableColumns(String tableName, MirrorJobData jobData, Migration migration) {
        log("Checking existing columns in the table %s", tableName);
        // Column changes are left to the migration, and its diff is returned unchanged.
        return migration.updateColumns(tableName, jobData.getSync());
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync,
            DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        // Both the entity type set and the database-backed replication config must hold. The other
        // arguments are ignored.
        return SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET.contains(type) &&
                mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().usesDatabase();
    }

}
