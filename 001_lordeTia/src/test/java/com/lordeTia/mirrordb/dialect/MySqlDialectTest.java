/*
 * Runs the SQL that MySqlDialect generates on a live MariaDB and checks the outcome through JDBC
 * metadata and queries. The first test creates a table, alters it, and reads back the column
 * sizes. It then upserts rows by trying an update by sys_id and inserting when no row was changed.
 * The second test adds an index on a varchar column. Each test builds its own dialect and
 * single-connection data source, drops its table at the end, and closes the connection in finally.
 */
package com.lordeTia.mirrordb.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Creates, alters and upserts a mirror table through MySqlDialect on the MariaDB that .ci/run starts
 * (LORDETIA_TEST_MARIADB_URL, _USER, _PASSWORD), with the MariaDB driver the MySQL endpoints use;
 * skipped where those are not set.
 */
class MySqlDialectTest {

    /**
     * The default converter options are passed to every create and alter call.
     */
    private static final DataTypeConverterOptions OPTIONS = DataTypeConverterOptions.DEFAULT;
    // not "incident": the synchronization tests mirror that table into the same database
    private static final String TABLE = "dialect_incident";

    @Test
    void createsAltersAndUpsertsAMirrorTable() throws SQLException {
        String url = System.getenv("LORDETIA_TEST_MARIADB_URL");
        // Without the URL the test is reported as skipped, not as failed.
        assumeTrue(url != null, "LORDETIA_TEST_MARIADB_URL not set: no MariaDB to test on");
        MySqlDialect dialect = new MySqlDialect();
        // The dialect gets these properties before any SQL is formatted; the database name is
        // added to them below.
        DynamicDatabaseProperties properties = new DynamicDatabaseProperties(1L, true);
        dialect.setDynamicDatabaseProperties(properties);
        // ServiceNow types as the MySQL converter definitions map them
        dialect.setConverter((snowType, columnName, mapping, options) -> switch (snowType.getTypeName()) {
            case "string" -> new MirrorDataType("varchar", snowType.getLength());
            case "integer" -> new MirrorDataType("int");
            case "glide_date_time" -> new MirrorDataType("datetime");
            default -> throw new DialectException("Unknown data type \"" + snowType.getTypeName() + "\"");
        });

        // The last argument suppresses close: getConnection returns the same connection every time
        // and closing it does nothing, so the unclosed getConnection calls below share one
        // connection that only destroy closes.
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource(
                url, System.getenv("LORDETIA_TEST_MARIADB_USER"), System.getenv("LORDETIA_TEST_MARIADB_PASSWORD"), true);
        try {
            JdbcTemplate jdbc = new JdbcTemplate(dataSource);
            NamedParameterJdbcTemplate named = new NamedParameterJdbcTemplate(jdbc);
            // The catalog of the open connection is the database the URL selected; the property is
            // set to it.
            properties.setProperty("mirror.jdbc.database", dataSource.getConnection().getCatalog());
            // A table left over from an aborted run would make the create fail, so it is dropped
            // first; the backticks quote the name for MySQL.
            jdbc.execute("DROP TABLE IF EXISTS `" + TABLE + "`");

            MirrorColumn sysId = new MirrorColumn("sys_id", "sys_id", "string", 32);
            MirrorColumn number = new MirrorColumn("number", "number", "string", 10);
            // ORDER is a reserved word in MySQL, so creating and later dropping this column works
            // only if the dialect quotes the name.
            MirrorColumn order = new MirrorColumn("order", "order", "integer", null);
            jdbc.execute(dialect.formatCreateTable(TABLE, MirrorColumns.of(sysId, number, order), CreateTableConfig.defaultConfig(OPTIONS)));

            // alter: add two columns at once, widen one (MODIFY COLUMN), drop one
            MirrorColumn description = new MirrorColumn("short_description", "short_description", "string", 160);
            MirrorColumn openedAt = new MirrorColumn("opened_at", "opened_at", "glide_date_time", null);
            jdbc.execute(dialect.formatAddColumns(TABLE, List.of(description, openedAt), OPTIONS));
            MirrorColumn widerNumber = new MirrorColumn("number", "number", "string", 40);
            // The same column with length 40 instead of 10 makes the dialect widen it.
            jdbc.execute(dialect.formatUpdateColumn(TABLE, widerNumber, OPTIONS));
            // Dropping order leaves four columns, the key set checked below.
            jdbc.execute(dialect.formatDeleteColumns(TABLE, List.of(order)));

            Map<String, Integer> columns = columnSizes(dataSource.getConnection(), dialect);
            // The sizes come from the metadata: number has 40 after widening, and
            // short_description has 160.
            assertEquals(Set.of("sys_id", "number", "short_description", "opened_at"), columns.keySet());
            assertEquals(40, columns.get("number"));
            assertEquals(160, columns.get("short_description"));

            // upsert: the update by sys_id finds no row, so the record is inserted; the second
            // time the update changes it
            MirrorColumns record = MirrorColumns.of(sysId, widerNumber, description);
            // The record's three columns are bound by name from this map; number uses the widened
            // column of length 40.
            upsert(named, dialect, record, Map.of("sys_id", "a1", "number", "INC0000001", "short_description", "Printer down"));
            upsert(named, dialect, record, Map.of("sys_id", "a2", "number", "INC0000002", "short_description", "VPN slow"));
            upsert(named, dialect, record, Map.of("sys_id", "a1", "number", "INC0000001", "short_description", "Printer fixed"));

            // a1 is written twice and a2 once, which gives two rows, counted with empty
            // conditions.
            assertEquals(2L, jdbc.queryForObject(dialect.formatGetRowCount(TABLE, Conditions.empty()), Long.class));
            assertEquals("Printer fixed", jdbc.queryForObject(
                    "SELECT short_description FROM `" + TABLE + "` WHERE sys_id = 'a1'", String.class));
            jdbc.execute(dialect.formatDropTable(TABLE));
        } finally {
            dataSource.destroy();
        }
    }

    // the excludeTypesMaxLength.mysql property is unset by default: the index is built without a prefix length
    @Test
    void indexesAColumnWithoutAConfiguredIndexableLength() throws SQLException {
        String url = System.getenv("LORDETIA_TEST_MARIADB_URL");
        assumeTrue(url != null, "LORDETIA_TEST_MARIADB_URL not set: no MariaDB to test on");
        MySqlDialect dialect = new MySqlDialect();
        dialect.setDynamicDatabaseProperties(new DynamicDatabaseProperties(1L, true));
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource(
                url, System.getenv("LORDETIA_TEST_MARIADB_USER"), System.getenv("LORDETIA_TEST_MARIADB_PASSWORD"), true);
        try {
            JdbcTemplate jdbc = new JdbcTemplate(dataSource);
            jdbc.execute("DROP TABLE IF EXISTS `dialect_index`");
            // Created by hand as varchar(40) and described the same way to formatAddIndex through
            // ColumnsFromDb.
            jdbc.execute("CREATE TABLE `dialect_index` (`number` varchar(40))");
            ColumnsFromDb columns = new ColumnsFromDb(ImmutableList.of(new ColumnFromDb("number", "varchar", 40, JDBCType.VARCHAR)));
            jdbc.execute(dialect.formatAddIndex("dialect_index", "dialect_index_number", List.of("number"), columns));
            // SHOW INDEX returns one row per column of each index, so a single row means exactly
            // one index on number.
            assertEquals(1, jdbc.queryForList("SHOW INDEX FROM `dialect_index`").size());
            jdbc.execute("DROP TABLE `dialect_index`");
        } finally {
            dataSource.destroy();
        }
    }

    private static void upsert(NamedParameterJdbcTemplate named, MySqlDialect dialect, MirrorColumns record, Map<String, String> values) {
        // Copies the values into a mutable map typed for the named template's parameters.
        Map<String, Object> params = new HashMap<>(values);
        // update returns the number of rows the update by sys_id touched; 0 means the sys_id is
        // new, and then exactly one row must be inserted.
        int updated = named.update(dialect.formatUpdateDataBySysId(TABLE, record, SysColumns.getDefault(), Conditions.empty()), params);
        if (updated == 0) {
            assertEquals(1, named.update(dialect.formatInsertData(TABLE, record), params));
        }
    }

    private static Map<String, Integer> columnSizes(Connection connection, MySqlDialect dialect) throws SQLException {
        Map<String, Integer> sizes = new HashMap<>();
        // The dialect's names for metadata select the catalog, schema and table; a null column
        // pattern returns every column.
        try (ResultSet rs = connection.getMetaData().getColumns(dialect.formatCatalogNameForMeta(), dialect.formatSchemaNameForMeta(), dialect.formatTableNameForMeta(TABLE), null)) {
            while (rs.next()) {
                // For a varchar column, COLUMN_SIZE is its declared character length.
                sizes.put(rs.getString("COLUMN_NAME"), rs.getInt("COLUMN_SIZE"));
            }
        }
        return sizes;
    }
}
