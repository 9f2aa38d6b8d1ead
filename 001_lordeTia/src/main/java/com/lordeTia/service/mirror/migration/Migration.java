package com.lordeTia.service.mirror.migration;

import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.DatabaseBatch;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;

import java.util.List;
import java.util.Optional;

/**
 * One target of a sync, such as a table or a file; Migrations groups several and handles them
 * together.
 */
public interface Migration {

    void create(String objectName, MirrorColumns mirrorTableColumns);

    /**
     * The tmp flag and the config extend the two-argument create.
     */
    void create(String objectName, MirrorColumns mirrorTableColumns, boolean isTmp,
                CreateTableConfig createTableConfig);

    boolean exists(String tableName);

    void copyUserDefinedIndexes(String destinationObjectName);

    void delete();

    boolean targetExists();

    /**
     * Updates columns that have changed (no column is altered if they didn't change). Only intended for tables that
     * allow updates.
     */
    MirrorColumnsDiff updateColumns(String tableName, SynchronizationEntity sync);

    Counts insertRecords(String tableName, RecordList records, SysColumns sysColumns,
                         UpsertContext upsertContext, UpsertConfig upsertConfig);

    Counts upsertRecords(String tableName, RecordList records, SysColumns sysColumns,
                         UpsertContext upsertContext, UpsertConfig upsertConfig);

    Counts deleteRecords(String tableName, String softDeleteTableName, RecordList records,
                         SysColumns sysColumns);

    /**
     * When true, rows are expected to reach the target through uploadAndCopyInto instead of direct
     * inserts.
     */
    boolean usesCopyInto();

    void uploadAndCopyInto(String tableName);

    Long getNumberOfRowsAndDoNotCheckIfExists(String tableName);

    Long getNumberOfRowsAndDoNotCheckIfExists(String tableName, String columnName, String value);

    /**
     * May return null; Migrations treats null as zero when summing and as empty when checking
     * targets.
     */
    Long getNumberOfRows();

    /**
     * Reads sys ids in batches, limited by the given batch and shard.
     */
    List<String> getTableSysIdBatch(String mirrorTableName, SysColumns sysColumns,
                                    DatabaseBatch databaseBatch, String shardColumnName, String shardName);

    List<SysIdAndDateColumn> getTableSysIdAndDateColumnBatch(String mirrorTableName, SysColumns sysColumns,
                                                             DatabaseBatch databaseBatch, String shardColumnName,
                                                             String shardName);

    void upload();

    /**
     * Migrations.close() calls this, and Migrations.delete() calls delete(); delete also cleans
     * outputs where it can.
     */
    void close();

    String getHumanReadableInfo();

    String getTargetName();

    /**
     * Returns target table name that is suitable for use while {@link #insertRecords} is used. That is, if support
     * migration is used, that name will differ from usual {@link #getTargetName()} call.
     *
     */
    String getTargetNameDuringMigration();

    /**
     * Returns target table name dedicated for {@link #upsertRecords(String, RecordList, SysColumns, UpsertContext,
     * UpsertConfig)} method.
     *
     */
    String getTargetNameForUpsertDuringMigration();

    /**
     * Returns identification of the migration implementation.
     */
    String getMigrationImplementationInfo();

    Optional<String> targetShard();
}
