/*
 * Reads the columns that currently exist in the mirror database table this migration step targets,
 * and stores them on the job data as ColumnsFromDb for later tasks; ColumnsLoggingTask reads them
 * through data.getColumnFromDbs(). The connection is looked up by sync id. The task runs only when
 * the mirror database's replication config uses a database.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ColumnsFromDbLoadingTask extends TargetAwareBaseMirrorTask {

    private static final String PREFIX = "Mirror DB Columns: ";

    @Autowired private MirrorDatabases mirrorDatabases;

    @Override
    protected void execute(MirrorJobData data, Migration migration, MigrationTaskCtx migrationTaskCtx) {
        final MirrorDatabaseWrapper mirrorDatabaseConn = mirrorDatabases.findBySyncId(data.getSyncId());
        // Queries the table name in effect during the migration, which may differ from the final
        // target name.
        final ColumnsFromDb existingColumns = mirrorDatabaseConn.getMirrorDatabaseService().getExistingColumns(migration.getTargetNameDuringMigration());
        data.setColumnFromDbs(existingColumns);
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType snowEntityDefinitionType, IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncMode, Long mirrorDbId) {
        // Ignores every argument except mirrorDbId.
        return mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().usesDatabase();
    }

    @Override
    public String getTaskPrefix() {
        return PREFIX;
    }
}
