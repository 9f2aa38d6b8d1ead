/*
 * Sets the job option that marks whether the mirror target has an Iceberg table. It looks up the
 * mirror database by the synchronization's priority id. The flag is true only when that database
 * is Snowflake and at least one mapped mirror table name is reported as an Iceberg table, and
 * false when the table list is empty.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;

import org.springframework.stereotype.Component;

@Component
public class IcebergMirrorTableInitializer implements MirrorJobDataInitializer {

    private final MirrorDatabases mirrorDatabases;

    public IcebergMirrorTableInitializer(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    @Override
    public void init(MirrorJobData jobData) {
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId()).getMirrorDatabaseService();
        // The Snowflake check comes first, so isIcebergTable is never called for other database
        // types.
        boolean iceberg = mirrorDatabaseService.getDatabaseType() == DatabaseType.SNOWFLAKE &&
                jobData.getSync().getMirrorTables().stream()
                        .map(MirrorTableEntity::getName)
                        .anyMatch(mirrorDatabaseService::isIcebergTable);
        jobData.getOptions().setIcebergMirrorTable(iceberg);
    }

}
