/*
 * Prepares the mirror table for VIEW entities. It syncs the job's columns with created-on,
 * updated-on and optional deleted-on audit columns, and lets the migration update an existing
 * table. The task runs only when the mirror database's replication config uses a database.
 */
package com.lordeTia.service.mirror.tasks.replication.targetTable;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.stereotype.Component;

@Component
public class CreateOrAlterViewTableTask extends AbstractCreateOrAlterTableTask {

    /**
     * Unlike regular tables, no shard-name column is added, whatever the rotation setting is.
     */
    @Override
    protected MirrorColumns getColumnsToSync(MirrorJobData jobData) {
        MirrorColumns columnsToSync = jobData.getMirrorColumns().getCopy();
        columnsToSync.add(mirrorAuditColumns.getCreatedOnAuditColumn());
        columnsToSync.add(mirrorAuditColumns.getUpdatedOnAuditColumn());
        optionallyAddDeletedOnColumn(jobData, columnsToSync);
        return columnsToSync;
    }

    @Override
    protected MirrorColumnsDiff updateTableColumns(String tableName, MirrorJobData jobData, Migration migration) {
        log("Checking existing columns in the table %s", tableName);
        // The migration works out and applies the column changes, and its diff is returned as is.
        return migration.updateColumns(tableName, jobData.getSync());
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        // The type must be exactly VIEW. The diff flag, database type and sync start are ignored.
        return type == SnowEntityDefinitionType.VIEW &&
                mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().usesDatabase();
    }

}
