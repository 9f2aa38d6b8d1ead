package com.lordeTia.service.index;

import com.lordeTia.dto.snc.Indexes;

/**
 * Service for creating indexes in target database.
 */
public interface MirrorIndexService {

    /**
     * Apply changes for indexes.
     *
     * @param syncId     synchronization id
     * @param tableName  table name
     * @param indexes    indexes to handle
     */
    void applyChanges(Long syncId, String tableName, Indexes indexes);

    /**
     * Copies user-defined indexes from source table to target table.
     *
     * @param syncId          synchronization id
     * @param sourceTableName source table name
     * @param targetTableName target table name to copy indexes to
     */
    void copyUserDefinedIndexes(Long syncId, String sourceTableName, String targetTableName);

}
