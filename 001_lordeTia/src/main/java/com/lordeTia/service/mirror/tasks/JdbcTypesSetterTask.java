/*
 * Builds a map from mirror column names to the JDBC types that the mirror database reports for the
 * migration target table, and stores it on the job's mirror columns. execute reads the existing
 * columns of the table named by the first migration's target name and matches each one, ignoring
 * case, against the job's mirror columns. The map is keyed by the mirror column's own spelling.
 * shouldBeExecuted allows the task only for table, view and archive entity types, and only when
 * the mirror database's configuration enables JDBC types and its replication config uses a
 * database.
 */
package com.lordeTia.service.mirror.tasks;

import com.google.common.collect.ImmutableMap;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.scheduler.SyncStart;

import java.sql.JDBCType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JdbcTypesSetterTask extends BaseMirrorTask {

    private final static String PREFIX = "Jdbc Types: ";

    @Autowired
    private MirrorDatabases mirrorDatabases;

    public JdbcTypesSetterTask() {
    }

    @Override
    public void execute(MirrorJobData jobData) {
        // Only the first migration is read, so jobData must hold at least one migration; get(0) on
        // an empty list throws IndexOutOfBoundsException.
        String tableName = jobData.getMigrations().get(0).getTargetNameDuringMigration();
        ColumnsFromDb columnsFromDb = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbId()).getMirrorDatabaseService().getExistingColumns(tableName);
        MirrorColumns mirrorColumns = jobData.getMirrorColumns();

        ImmutableMap.Builder<String, JDBCType> jdbcTypesMapBuilder = ImmutableMap.builder();

        for (ColumnFromDb columnFromDb : columnsFromDb) {
            // Database columns that report no JDBC type are skipped, so they get no entry in the
            // map.
            if (columnFromDb.getJdbcType() != null) {
                // A database column with no case-insensitive match among the mirror columns is
                // dropped. This keeps the map limited to columns the job actually mirrors.
                MirrorColumn mirrorColumn = mirrorColumns.getColumnCaseIgnoring(columnFromDb.getName());

                if (mirrorColumn != null) {
                    // The key is the mirror column's name, not the database's: database column
                    // "SYS_ID" matched to mirror column "sys_id" is stored under "sys_id". If two
                    // database columns resolve to the same mirror column, Guava's build() rejects
                    // the duplicate key with an IllegalArgumentException.
                    jdbcTypesMapBuilder.put(mirrorColumn.getName(), columnFromDb.getJdbcType());
                }
            }
        }

        ImmutableMap<String, JDBCType> jdbcDataTypes = jdbcTypesMapBuilder.build();
        // The finished immutable map is set on the MirrorColumns instance held by jobData, so
        // anything that reads the job's mirror columns afterwards sees these types.
        mirrorColumns.setJdbcTypes(jdbcDataTypes);
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
        // All three conditions must hold. Because && short-circuits, the configuration flag and
        // the replication config are consulted only for table, view and archive types, although
        // the wrapper lookup above always runs.
        return SnowEntityDefinitionType.TABLE_VIEW_AND_ARCHIVE_SET.contains(type) && mirrorDatabaseWrapper.getMirrorDbConfiguration().setJdbcTypes() && mirrorDatabaseWrapper.getReplicationConfig().usesDatabase();
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

}
