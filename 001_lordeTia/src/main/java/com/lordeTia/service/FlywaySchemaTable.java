/*
 * Brings an older Flyway history table, one that still has a version_rank column, into the newer
 * layout before migration runs. upgrade first uses TableMetadata to check that the table exists
 * and still has that column. Only then does it build dialect-specific statements with
 * getSqlQueries and execute them one by one through the JdbcTemplate. Failures in either phase are
 * logged and not thrown, so the caller always continues.
 */
package com.lordeTia.service;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.util.TableMetadata;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class FlywaySchemaTable {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final JdbcTemplate jdbcTemplate;
    private final DatabaseType databaseType;
    /**
     * Schema and table names are spliced into the SQL text with dialect quoting; the Oracle and
     * MySQL statements use only the table name and index names.
     */
    private final String schema;
    private final String table;


    public FlywaySchemaTable(JdbcTemplate jdbcTemplate, DatabaseType databaseType, String schema, String table) {
        this.jdbcTemplate = jdbcTemplate;
        this.databaseType = databaseType;
        this.schema = schema;
        this.table = table;
    }

    public void upgrade() {
        // The metadata helper is built on each call from the template's own data source.
        TableMetadata tableMetadata = new TableMetadata(databaseType, schema, jdbcTemplate.getDataSource());

        logger.info("Checking whether a schema of '{}' table is up-to-date.", table);

        try {
            // A missing table means there is nothing to upgrade.
            if (!tableMetadata.tableExists(table, jdbcTemplate.getDataSource())) {

                logger.info("A table '{}' does not exist yet.", table);
                return;
            }

            // The presence of version_rank marks the older layout. Once it is dropped, later calls
            // stop here, so repeated upgrades do nothing.
            if (!tableMetadata.columnExists(table, "version_rank", jdbcTemplate.getDataSource())) {

                logger.info("A schema of '{}' table is up-to-date.", table);
                return;
            }
        } catch (Exception e) {
            logger.error("Failed to check whether a schema of '{}' table is up-to-date.", table, e);
            return;
        }

        try {
            List<String> sqlQueries = getSqlQueries();

            // The full statement list is logged before anything executes, so the log shows every
            // intended step even if execution stops partway.
            logger.info("Will modify a schema of '{}' table. Will use the following SQL queries to modify the " +
                    "table:", table);
            sqlQueries.forEach(logger::info);

            logger.info("Modifying a schema of '{}' table.", table);

            // The first failing statement ends the loop, later statements are skipped, and the
            // exception is caught below and logged.
            for (String sql : sqlQueries) {
                logger.info("Executing: {}", sql);
                jdbcTemplate.update(sql);
            }

            logger.info("Successfully modified a schema of '{}' table.", table);
        } catch (Exception e) {
            logger.error("Failed to upgrade schema of a '{}' table.", table, e);
        }
    }

    /**
     * Each dialect follows the same sequence: drop the two fixed-name indexes, drop version_rank,
     * drop the primary key, make version nullable, add a primary key on installed_rank, and rename
     * type INIT to BASELINE. The old key is dropped before version changes and before the new key
     * is added. A database type not listed gives an empty list, so upgrade logs and runs nothing.
     */
    private ArrayList<String> getSqlQueries() {
        // @formatter:off
        ArrayList<String> sqlQueries = new ArrayList<>();

        // unfortunately, we have to have separate SQL queries for each database type
        if (databaseType == DatabaseType.MSSQL) {
            sqlQueries.add("DROP INDEX [schema_version_vr_idx] ON [" + schema + "].[" + table + "]");
            sqlQueries.add("DROP INDEX [schema_version_ir_idx] ON [" + schema + "].[" + table + "]");
            sqlQueries.add("ALTER TABLE [" + schema + "].[" + table + "] DROP COLUMN [version_rank]");
            sqlQueries.add("ALTER TABLE [" + schema + "].[" + table + "] DROP CONSTRAINT [schema_version_pk]");
            sqlQueries.add("ALTER TABLE [" + schema + "].[" + table + "] ALTER COLUMN [version] nvarchar(50) NULL");
            sqlQueries.add("ALTER TABLE [" + schema + "].[" + table + "] ADD CONSTRAINT [schema_version_pk] PRIMARY KEY ([installed_rank])");
            sqlQueries.add("UPDATE [" + schema + "].[" + table + "] SET [type]='BASELINE' WHERE [type]='INIT'");
        } else if(databaseType == DatabaseType.POSTGRES) {
            sqlQueries.add("DROP INDEX \"" + schema + "\".\"schema_version_vr_idx\"");
            sqlQueries.add("DROP INDEX \"" + schema + "\".\"schema_version_ir_idx\"");
            sqlQueries.add("ALTER TABLE \"" + schema + "\".\"" + table + "\" DROP COLUMN \"version_rank\"");
            sqlQueries.add("ALTER TABLE \"" + schema + "\".\"" + table + "\" DROP CONSTRAINT \"schema_version_pk\"");
            sqlQueries.add("ALTER TABLE \"" + schema + "\".\"" + table + "\" ALTER COLUMN \"version\" DROP NOT NULL");
            sqlQueries.add("ALTER TABLE \"" + schema + "\".\"" + table + "\" ADD CONSTRAINT \"schema_version_pk\" PRIMARY KEY (\"installed_rank\")");
            sqlQueries.add("UPDATE \"" + schema + "\".\"" + table + "\" SET \"type\"='BASELINE' WHERE \"type\"='INIT'");
        } else if(databaseType == DatabaseType.ORACLE) {
            sqlQueries.add("DROP INDEX \"schema_version_vr_idx\"");
            sqlQueries.add("DROP INDEX \"schema_version_ir_idx\"");
            sqlQueries.add("ALTER TABLE \"" + table + "\" DROP COLUMN \"version_rank\"");
            sqlQueries.add("ALTER TABLE \"" + table + "\" DROP CONSTRAINT \"schema_version_pk\"");
            sqlQueries.add("ALTER TABLE \"" + table + "\" MODIFY \"version\" NULL");
            sqlQueries.add("ALTER TABLE \"" + table + "\" ADD CONSTRAINT \"schema_version_pk\" PRIMARY KEY (\"installed_rank\")");
            sqlQueries.add("UPDATE \"" + table + "\" SET \"type\"='BASELINE' WHERE \"type\"='INIT'");
        } else if(databaseType == DatabaseType.MYSQL) {
            sqlQueries.add("DROP INDEX `schema_version_vr_idx` ON `" + table + "`");
            sqlQueries.add("DROP INDEX `schema_version_ir_idx` ON `" + table + "`");
            sqlQueries.add("ALTER TABLE `" + table + "` DROP COLUMN `version_rank`");
            // MySQL drops the key with DROP PRIMARY KEY instead of by constraint name.
            sqlQueries.add("ALTER TABLE `" + table + "` DROP PRIMARY KEY");
            sqlQueries.add("ALTER TABLE `" + table + "` MODIFY `version` varchar(50) NULL");
            sqlQueries.add("ALTER TABLE `" + table + "` ADD CONSTRAINT `schema_version_pk` PRIMARY KEY (`installed_rank`)");
            sqlQueries.add("UPDATE `" + table + "` SET `type`='BASELINE' WHERE `type`='INIT'");
        } else if(databaseType == DatabaseType.H2) {
            sqlQueries.add("DROP INDEX \"schema_version_vr_idx\"");
            sqlQueries.add("DROP INDEX \"schema_version_ir_idx\"");
            sqlQueries.add("ALTER TABLE \"" + schema + "\".\"" + table + "\" DROP COLUMN \"version_rank\"");
            sqlQueries.add("ALTER TABLE \"" + schema + "\".\"" + table + "\" DROP CONSTRAINT \"schema_version_pk\"");
            sqlQueries.add("ALTER TABLE \"" + schema + "\".\"" + table + "\" ALTER COLUMN \"version\" DROP NOT NULL");
            sqlQueries.add("ALTER TABLE \"" + schema + "\".\"" + table + "\" ADD CONSTRAINT \"schema_version_pk\" PRIMARY KEY (\"installed_rank\")");
            sqlQueries.add("UPDATE \"" + schema + "\".\"" + table + "\" SET \"type\"='BASELINE' WHERE \"type\"='INIT'");
        }
        // @formatter:on
        return sqlQueries;
    }



}
