/*
 * Runs one integration test against a live PostgreSQL that walks a mirror table through its whole
 * life using only SQL that PostgreSqlDialect formats. The dialect gets a stub type converter, and
 * all statements share one JDBC connection. The test drops any leftover table, creates it, then
 * adds, widens and drops columns, and checks the result through JDBC metadata. It upserts three
 * records with an update-then-insert helper, checks the row count and the changed value, and drops
 * the table. The data source is destroyed even when an assertion fails.
 */
package com.lordeTia.mirrordb.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;

import java.sql.Connection;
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
 * Creates, alters and upserts a mirror table through PostgreSqlDialect on the PostgreSQL that .ci/run
 * starts (LORDETIA_TEST_PG_URL, _USER, _PASSWORD); skipped where those are not set.
 */
class PostgreSqlDialectTest {

    /**
     * The same options go to the create, add and update column calls, so each maps types the same
     * way.
     */
    private static final DataTypeConverterOptions OPTIONS = DataTypeConverterOptions.DEFAULT;
    // not "incident": the synchronization tests mirror that table into the same database
    private static final String TABLE = "dialect_incident";

    @Test
    void createsAltersAndUpsertsAMirrorTable() throws SQLException {
        String url = System.getenv("LORDETIA_TEST_PG_URL");
        // Only the URL is checked; a missing user or password is passed on as null.
        assumeTrue(url != null, "LORDETIA_TEST_PG_URL not set: no PostgreSQL to test on");
        PostgreSqlDialect dialect = new PostgreSqlDialect();
        dialect.setDynamicDatabaseProperties(new DynamicDatabaseProperties(1L, true));
        // ServiceNow types as the PostgreSQL converter definitions map them
        dialect.setConverter((snowType, columnName, mapping, options) -> switch (snowType.getTypeName()) {
            case "string" -> new MirrorDataType("varchar", snowType.getLength());
            case "integer" -> new MirrorDataType("integer");
            case "glide_date_time" -> new MirrorDataType("timestamp");
            // Any other type name makes the format call throw, so every column in the test uses
            // one of these three types.
            default -> throw new DialectException("Unknown data type \"" + snowType.getTypeName() + "\"");
        });

        // The last argument suppresses close, so each template call and the metadata lookup reuse
        // this one connection until destroy closes it.
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource(
                url, System.getenv("LORDETIA_TEST_PG_USER"), System.getenv("LORDETIA_TEST_PG_PASSWORD"), true);
        try {
            JdbcTemplate jdbc = new JdbcTemplate(dataSource);
            NamedParameterJdbcTemplate named = new NamedParameterJdbcTemplate(jdbc);
            // Clears a table left behind by an earlier run that failed before its final drop.
            jdbc.execute("DROP TABLE IF EXISTS \"public\".\"" + TABLE + "\"");

            MirrorColumn sysId = new MirrorColumn("sys_id", "sys_id", "string", 32);
            MirrorColumn number = new MirrorColumn("number", "number", "string", 10);
            // "order" is an SQL reserved word, so the create and drop statements must quote it;
            // the test also checks that the dialect lists it.
            MirrorColumn order = new MirrorColumn("order", "order", "integer", null);
            jdbc.execute(dialect.formatCreateTable(TABLE, MirrorColumns.of(sysId, number, order), CreateTableConfig.defaultConfig(OPTIONS)));

            // alter: add two columns at once, widen one, drop one
            MirrorColumn description = new MirrorColumn("short_description", "short_description", "string", 160);
            MirrorColumn openedAt = new MirrorColumn("opened_at", "opened_at", "glide_date_time", null);
            jdbc.execute(dialect.formatAddColumns(TABLE, List.of(description, openedAt), OPTIONS));
            MirrorColumn widerNumber = new MirrorColumn("number", "number", "string", 40);
            // Widens number from 10 to 40 characters; the metadata check below expects the new
            // size of 40.
            jdbc.execute(dialect.formatUpdateColumn(TABLE, widerNumber, OPTIONS));
            jdbc.execute(dialect.formatDeleteColumns(TABLE, List.of(order)));

            // For varchar columns, COLUMN_SIZE reports the declared length, so short_description
            // reads back as 160.
            Map<String, Integer> columns = columnSizes(dataSource.getConnection(), dialect);
            assertEquals(Set.of("sys_id", "number", "short_description", "opened_at"), columns.keySet());
            assertEquals(40, columns.get("number"));
            assertEquals(160, columns.get("short_description"));
            assertTrue(dialect.getUpperCaseReservedWords().contains(order.getName().toUpperCase()));

            // upsert: the update by sys_id finds no row, so the record is inserted; the second
            // time the update changes it
            MirrorColumns record = MirrorColumns.of(sysId, widerNumber, description);
            upsert(named, dialect, record, Map.of("sys_id", "a1", "number", "INC0000001", "short_description", "Printer down"));
            upsert(named, dialect, record, Map.of("sys_id", "a2", "number", "INC0000002", "short_description", "VPN slow"));
            upsert(named, dialect, record, Map.of("sys_id", "a1", "number", "INC0000001", "short_description", "Printer fixed"));

            // Gives 2, not 3: the third upsert reuses sys_id a1, so its update matches the
            // existing row and no insert runs.
            assertEquals(2L, jdbc.queryForObject(dialect.formatGetRowCount(TABLE, Conditions.empty()), Long.class));
            assertEquals("Printer fixed", jdbc.queryForObject(
                    "SELECT short_description FROM \"public\".\"" + TABLE + "\" WHERE sys_id = 'a1'", String.class));
            jdbc.execute(dialect.formatDropTable(TABLE));
        } finally {
            dataSource.destroy();
        }
    }

    private static void upsert(NamedParameterJdbcTemplate named, PostgreSqlDialect dialect, MirrorColumns record, Map<String, String> values) {
        Map<String, Object> params = new HashMap<>(values);
        // An update count of 0 means no row has this sys_id yet. For example, the first call for
        // a1 inserts, and the later call for a1 only updates.
        int updated = named.update(dialect.formatUpdateDataBySysId(TABLE, record, SysColumns.getDefault(), Conditions.empty()), params);
        if (updated == 0) {
            // The fallback insert must add exactly one row, or the test fails.
            assertEquals(1, named.update(dialect.formatInsertData(TABLE, record), params));
        }
    }

    private static Map<String, Integer> columnSizes(Connection connection, PostgreSqlDialect dialect) throws SQLException {
        Map<String, Integer> sizes = new HashMap<>();
        // Schema and table are given in the form the dialect formats for metadata lookups; the
        // null column pattern returns every column of the table.
        try (ResultSet rs = connection.getMetaData().getColumns(null, dialect.formatSchemaNameForMeta(), dialect.formatTableNameForMeta(TABLE), null)) {
            while (rs.next()) {
                sizes.put(rs.getString("COLUMN_NAME"), rs.getInt("COLUMN_SIZE"));
            }
        }
        return sizes;
    }
}
