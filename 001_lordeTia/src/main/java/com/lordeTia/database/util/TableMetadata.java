/*
 * Checks whether a table or column exists by querying JDBC DatabaseMetaData. Each schema variant
 * is combined with each name variant: the name as given, upper-cased and lower-cased. Every call
 * opens its own connection from the DataSource argument, closes it, and stops at the first
 * metadata row found. For MySQL the connection's current catalog narrows the search; other
 * database types pass a null catalog.
 */
package com.lordeTia.database.util;

import com.lordeTia.database.DatabaseType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Looks up tables and columns of one schema through the JDBC metadata. Databases store unquoted
 * names in upper (Oracle, H2) or lower case (PostgreSQL), so the name is tried as given and in
 * both cases. A blank schema searches every schema.
 */
public class TableMetadata {

    private final DatabaseType databaseType;
    /**
     * Kept as given; the case variants are built on each lookup. When blank it becomes a null
     * schema pattern, which per JDBC means the schema is not used to narrow the search.
     */
    private final String schema;
    private final DataSource dataSource;

    public TableMetadata(DatabaseType databaseType, String schema, DataSource dataSource) {
        this.databaseType = databaseType;
        this.schema = schema;
        this.dataSource = dataSource;
    }

    /**
     * Runs at most 3 × 3 = 9 getTables queries. With schema "app" and table "Orders" the first
     * tries are app/Orders, app/ORDERS and app/orders, then APP/... and so on. Names go in as JDBC
     * search patterns, so '_' and '%' in them act as wildcards.
     */
    public boolean tableExists(String table, DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            for (String schemaName : variants(schema)) {
                for (String tableName : variants(table)) {
                    // A null types array asks for tables of all types, views included.
                    try (ResultSet rs = metaData.getTables(catalog(connection), schemaName, tableName, null)) {
                        if (rs.next()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Runs up to 27 getColumns queries: every schema, table and column variant combined. It
     * returns on the first hit.
     */
    public boolean columnExists(String table, String column, DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            for (String schemaName : variants(schema)) {
                for (String tableName : variants(table)) {
                    for (String columnName : variants(column)) {
                        try (ResultSet rs = metaData.getColumns(catalog(connection), schemaName, tableName, columnName)) {
                            if (rs.next()) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * MySQL keeps tables in catalogs (databases), not schemas.
     */
    private String catalog(Connection connection) throws SQLException {
        // A null catalog tells JDBC not to narrow the search by catalog.
        return databaseType == DatabaseType.MYSQL ? connection.getCatalog() : null;
    }

    /**
     * LinkedHashSet keeps the order given, upper, lower and drops repeats, so "ORDERS" yields only
     * ["ORDERS", "orders"]. Locale.ROOT keeps the case change independent of the default locale. A
     * null or blank name yields a single null.
     */
    private static Set<String> variants(String name) {
        Set<String> result = new LinkedHashSet<>();
        if (name == null || name.isBlank()) {
            result.add(null);
            return result;
        }
        result.add(name);
        result.add(name.toUpperCase(Locale.ROOT));
        result.add(name.toLowerCase(Locale.ROOT));
        return result;
    }

}
