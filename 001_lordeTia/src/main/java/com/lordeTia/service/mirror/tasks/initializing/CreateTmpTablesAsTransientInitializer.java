/*
 * Sets the job option that says whether temporary tables are created as transient, based on the
 * type of the sync's priority mirror database. Snowflake and Synapse each read their own boolean
 * property, which defaults to false, and every other database type gets false. init writes the
 * result into the job options, so it must run before anything reads that flag.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.stereotype.Component;

@Component
public class CreateTmpTablesAsTransientInitializer implements MirrorJobDataInitializer {

    private final MirrorDatabases mirrorDatabases;
    private final PropertiesAccessor propertiesAccessor;

    public CreateTmpTablesAsTransientInitializer(final MirrorDatabases mirrorDatabases, final PropertiesAccessor propertiesAccessor) {
        this.mirrorDatabases = mirrorDatabases;
        this.propertiesAccessor = propertiesAccessor;
    }

    @Override
    public void init(final MirrorJobData jobData) {
        jobData.getOptions().setCreateTemporaryTablesAsTransient(
                createTemporaryTablesAsTransient(jobData)
        );
    }

    private boolean createTemporaryTablesAsTransient(final MirrorJobData jobData) {
        // The lookup result is used directly, so the sync's priority mirror database id must
        // resolve to a database.
        final MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId()).getMirrorDatabaseService();
        if (mirrorDatabaseService.getDatabaseType() == DatabaseType.SNOWFLAKE) {
            return propertiesAccessor.getProperty("mirror.snowflake.useTransientTables", Boolean.class, false);
        } else if (mirrorDatabaseService.getDatabaseType() == DatabaseType.SYNAPSE) {
            // For Synapse, the same flag comes from the heap temporary tables property.
            return propertiesAccessor.getProperty("mirror.synapse.useHeapTemporaryTables", Boolean.class, false);
        }
        return false;
    }
}
