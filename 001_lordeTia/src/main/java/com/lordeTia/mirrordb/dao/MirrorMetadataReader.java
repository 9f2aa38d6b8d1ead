/*
 * Queries mirror database metadata: a table's column definitions, whether a table exists, sharded
 * table names for a prefix, Iceberg status and indexes, which MirrorJdbcMetadataReader reads
 * through JDBC.
 */
package com.lordeTia.mirrordb.dao;

import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;

import java.util.List;

public interface  MirrorMetadataReader {

    ColumnsFromDb getExistingColumns(String tableName);

    boolean tableExists(String tableName);

    List<String> getShardedTableNamesByPrefix(String tablePrefix);

    boolean isIcebergTable(String tableName);

    Indexes getIndexes(final String tableName, final String indexPrefix);
}
