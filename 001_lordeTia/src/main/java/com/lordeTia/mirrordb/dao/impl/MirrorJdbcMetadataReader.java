/*
 * Reads column, table and index metadata from the mirror database through JDBC DatabaseMetaData,
 * with the Dialect formatting catalog, schema and table names the way the driver expects. The
 * DatabaseMetaData lookups get a connection through Spring's JdbcUtils.extractDatabaseMetaData,
 * close their ResultSet in a finally block and rethrow MetaDataAccessException as
 * MirrorJdbcDaoException. Iceberg detection runs a query supplied by the dialect through
 * JdbcTemplate instead. getShardedTableNamesByPrefix calls tableExists first, so it makes two
 * separate metadata lookups.
 */
package com.lordeTia.mirrordb.dao.impl;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.snc.Index;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.mirrordb.dao.MirrorJdbcDaoException;
import com.lordeTia.mirrordb.dao.MirrorMetadataReader;
import com.lordeTia.mirrordb.dialect.Dialect;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.jdbc.DatabaseMetaDataUtils;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

public class MirrorJdbcMetadataReader implements MirrorMetadataReader {

    private static final int COLUMN_NAME_INDEX = 4; //COLUMN_NAME on this position in ResultSet column values in getColumns query
    /**
     * DATA_TYPE is the java.sql.Types code, which the dialect maps to a JDBCType.
     */
    private static final int COLUMN_DB_JDBC_DATA_TYPE_INDEX = 5;
    /**
     * TYPE_NAME is the database's own name for the column type.
     */
    private static final int COLUMN_DB_SPECIFIC_DATA_TYPE_INDEX = 6;
    private static final int COLUMN_MAX_LENGTH_INDEX = 7; //COLUMN_SIZE on this position in ResultSet column values in getColumns query

    private final DataSource dataSource;
    private final Dialect dialect;

    public MirrorJdbcMetadataReader(DataSource dataSource, Dialect dialect) {
        this.dataSource = dataSource;
        this.dialect = dialect;
    }

    @Override
    public ColumnsFromDb getExistingColumns(final String tableName) {
        // The builder is filled inside the callback and built once every row has been read, so
        // columns keep the driver's order, which JDBC defines as ordinal position within a table.
        final ImmutableList.Builder<ColumnFromDb> columnsFromDbBuilder = ImmutableList.builder();
        try {
            return JdbcUtils.extractDatabaseMetaData(dataSource, dbmd -> {
                // getColumns treats the table and schema arguments as LIKE patterns, so _ and % in
                // them are escaped to match literally; the catalog argument is a plain name and is
                // passed as it is.
                final String tableNamePattern = DatabaseMetaDataUtils.escape(dialect.formatTableNameForMeta(tableName), dbmd);
                final String schemaPattern = DatabaseMetaDataUtils.escape(dialect.formatSchemaNameForMeta(), dbmd);
                final String catalogName = dialect.formatCatalogNameForMeta();

                ResultSet res = null;
                try {
                    // A null column pattern returns every column of the table.
                    res = dbmd.getColumns(catalogName, schemaPattern, tableNamePattern, null);
                    while (res.next()) {
                        String rawColumnName = res.getString(COLUMN_NAME_INDEX);
                        String dbSpecificType = res.getString(COLUMN_DB_SPECIFIC_DATA_TYPE_INDEX);
                        int maxLength = res.getInt(COLUMN_MAX_LENGTH_INDEX);

                        int typeCode = res.getInt(COLUMN_DB_JDBC_DATA_TYPE_INDEX);
                        JDBCType jdbcType = this.dialect.getJdbcTypeByTypeCode(typeCode);

                        // A CLOB gets Integer.MAX_VALUE as its length whatever the driver reports
                        // in COLUMN_SIZE, so it is recorded with the largest possible length.
                        if (jdbcType == JDBCType.CLOB) {
                            maxLength = Integer.MAX_VALUE;
                        }

                        columnsFromDbBuilder.add(new ColumnFromDb(rawColumnName, dbSpecificType, maxLength, jdbcType));
                    }
                } finally {
                    JdbcUtils.closeResultSet(res);
                }

                return new ColumnsFromDb(columnsFromDbBuilder.build());
            });
        } catch (MetaDataAccessException e) {
            // extractDatabaseMetaData throws this when it cannot get a connection or when the
            // callback raises an SQLException.
            throw new MirrorJdbcDaoException("Could not retrieve existing columns of mirrored table", e);
        }
    }

    @Override
    public boolean tableExists(final String tableName) {
        // A null or empty name is answered false without touching the database.
        if (tableName == null || tableName.isEmpty()) {
            return false;
        }

        try {
            return JdbcUtils.extractDatabaseMetaData(dataSource, dbmd -> {
                final String tableNamePattern = DatabaseMetaDataUtils.escape(dialect.formatTableNameForMeta(tableName), dbmd);
                final String tableSchemaPattern = DatabaseMetaDataUtils.escape(dialect.formatSchemaNameForMeta(), dbmd);
                final String catalogName = dialect.formatCatalogNameForMeta();

                ResultSet tables = null;
                try {
                    // Only objects of type TABLE count, so a view with this name is not reported;
                    // a single row is enough for true.
                    tables = dbmd.getTables(catalogName, tableSchemaPattern, tableNamePattern, new String[]{"TABLE"});
                    return tables.next();
                } finally {
                    JdbcUtils.closeResultSet(tables);
                }
            });
        } catch (MetaDataAccessException e) {
            throw new MirrorJdbcDaoException("Could not determine if mirrored table exists", e);
        }
    }

    @Override
    public boolean isIcebergTable(final String tableName) {
        // Without dialect support, or for a null or empty name, the method returns false and runs
        // no query.
        if (!this.dialect.getCapabilities().supportsIcebergTables() || tableName == null || tableName.isEmpty()) {
            return false;
        }

        // The query takes the schema and then the table name as positional arguments, in the same
        // formatted forms used for the metadata lookups.
        final List<String> isIceberg = new JdbcTemplate(dataSource).queryForList(
                this.dialect.formatSelectIsIcebergTable(),
                String.class,
                this.dialect.formatSchemaNameForMeta(),
                this.dialect.formatTableNameForMeta(tableName));
        // The result is true if any returned value is YES in any letter case; an empty result
        // gives false.
        return isIceberg.stream().anyMatch(s -> "YES".equalsIgnoreCase(s));
    }

    @Override
    public List<String> getShardedTableNamesByPrefix(String tableNamePrefix) {
        try {
            final List<String> names = new LinkedList<>();

            // The unsharded table, named exactly like the prefix, comes first in the list when it
            // exists.
            if (tableExists(tableNamePrefix)) {
                names.add(tableNamePrefix);
            }

            return JdbcUtils.extractDatabaseMetaData(dataSource, dbmd -> {
                // The four appended underscores are left unescaped as LIKE wildcards, each
                // matching exactly one character, so the prefix orders matches orders0001 but also
                // ordersABCD.
                final String tableNamePattern = DatabaseMetaDataUtils.escape(dialect.formatTableNameForMeta(tableNamePrefix), dbmd) + "____";
                final String tableSchemaPattern = DatabaseMetaDataUtils.escape(dialect.formatSchemaNameForMeta(), dbmd);
                final String catalogName = dialect.formatCatalogNameForMeta();

                ResultSet tables = null;
                try {
                    tables = dbmd.getTables(catalogName, tableSchemaPattern, tableNamePattern, new String[]{"TABLE"});

                    while (tables.next()) {
                        // Column 3 of a getTables row is TABLE_NAME.
                        String tableName = tables.getString(3);

                        String suffix = tableName.substring(tableNamePrefix.length());

                        // Only names whose remaining four characters are all digits are kept:
                        // orders0007 is added, and ordersABCD is skipped.
                        if (suffix.length() != 4 || !NumberUtils.isDigits(suffix)) {
                            continue;
                        }

                        names.add(tables.getString(3));
                    }
                } finally {
                    JdbcUtils.closeResultSet(tables);
                }

                return names;
            });
        } catch (MetaDataAccessException e) {
            throw new MirrorJdbcDaoException("Could not determine if mirrored table exists", e);
        }
    }

    @Override
    public Indexes getIndexes(final String tableName, final String indexPrefix) {
        //Order of indexed columns are relevant
        final Map<String, Index> indexMap = new LinkedHashMap<>();

        try {
            JdbcUtils.extractDatabaseMetaData(dataSource, dbmd -> {
                // getIndexInfo takes plain names rather than LIKE patterns, so nothing is escaped
                // here, and the dialect formats the table name specially for this call.
                final String tableNamePattern = dialect.formatTableNameForGetIndexInfo(tableName);
                final String tableSchemaPattern = dialect.formatSchemaNameForMeta();
                final String catalogName = dialect.formatCatalogNameForMeta();

                ResultSet indexInfo = null;
                try {
                    // unique=false lists every index, not just unique ones, and approximate=true
                    // lets the driver return cached or estimated values. JDBC orders rows by
                    // uniqueness, type, index name and column position, so each index's columns
                    // arrive in key order.
                    indexInfo = dbmd.getIndexInfo(catalogName, tableSchemaPattern, tableNamePattern, false, true);
                    while (indexInfo.next()) {
                        String indexName = indexInfo.getString("INDEX_NAME");

                        // Rows with no index name, which JDBC uses for table statistics, are
                        // skipped, as are indexes whose name does not start with indexPrefix,
                        // ignoring case. With prefix ix_, IX_ORDERS is kept and PK_ORDERS dropped;
                        // a null prefix keeps every index.
                        if (indexName == null ||
                                (indexPrefix != null && !StringUtilsExtension.startsWithIgnoreCase(indexName, indexPrefix))) {
                            continue;
                        }

                        String rawIndexedColumn = indexInfo.getString("COLUMN_NAME");
                        // Column names are stored in the dialect's canonical form, not as the
                        // driver returns them.
                        String indexedColumn = dialect.formatCanonicalColumnName(rawIndexedColumn);

                        Index index = indexMap.get(indexName);

                        // The first row of an index creates its entry, and later rows of the same
                        // index append columns, so a two-column index yields one Index holding
                        // both columns.
                        if (index == null) {
                            index = new Index(indexName, new LinkedList<>());
                            indexMap.put(indexName, index);
                        }

                        index.getColumns().add(indexedColumn);
                    }
                } finally {
                    JdbcUtils.closeResultSet(indexInfo);
                }

                // The map is filled as a side effect; the callback must return a value, and this
                // one is ignored.
                return true;
            });
        } catch (MetaDataAccessException e) {
            throw new MirrorJdbcDaoException("Failed to retrieve indexes from " + tableName, e);
        }

        // Indexes come out in the order their first row was read, since indexMap is a
        // LinkedHashMap.
        return new Indexes(indexMap.values());
    }

}
