/*
 * Decides whether a column type string is acceptable for a given database dialect. A static map,
 * filled once in the class initializer, holds regex fragments for each dialect, built from shared
 * suffix pieces for optional lengths, precisions and limits. isValidDataType normalises the input
 * and tests it against each fragment of its dialect. If none matches, it tries semicolon-separated
 * custom patterns read from properties on every call. Malformed custom patterns are logged and
 * skipped, so the caller only ever sees true or false.
 */
package com.lordeTia.database;

import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlDataTypeValidator {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Injected by Spring after construction; only the custom-pattern fallback reads it.
     */
    @Autowired
    private PropertiesAccessor propertiesAccessor;

    /**
     * Keyed by dialect; a dialect with no entry here is checked against custom patterns alone.
     * Entries are plain regex source, compiled anew on each match.
     */
    private static final Map<DatabaseType, List<String>> DIALECT_PATTERNS = new EnumMap<>(DatabaseType.class);

    static {
        // Optional parenthesised digit count with spaces allowed inside, so VARCHAR, VARCHAR(255)
        // and VARCHAR( 255 ) all match; a space before the parenthesis does not.
        String length = "(\\(\\s*\\d+\\s*\\))?";
        // Same as length, but the argument may also be MAX, as in NVARCHAR(MAX).
        String lengthWithMax = "(\\(\\s*(\\d+|MAX|max)\\s*\\))?";
        // Allows an optional BYTE or CHAR unit after the size, e.g. VARCHAR2(20 BYTE); the inline
        // (?i) lets that unit match in any case.
        String lengthOracle = "(\\(\\s*\\d+(\\s+(?i)(BYTE|CHAR))?\\s*\\))?";
        // Optional precision with optional scale: DECIMAL, DECIMAL(10) and DECIMAL(10, 2) all
        // match.
        String precision = "(\\(\\s*\\d+(\\s*,\\s*\\d+)?\\s*\\))?";
        // Letters and then a number, e.g. VECTOR(FLOAT, 256).
        String vectorParam = "(\\(\\s*[a-zA-Z]+\\s*,\\s*\\d+\\s*\\))?";
        // Not optional: TIME(3) passes, while TIME, TIME(0) and TIME(7) fail.
        String mandatory1to6Length = "\\([1-6]\\)";
        // The alternatives cover 1-999, 1000-7999 and exactly 8000, so VARCHAR(8000) and
        // VARCHAR(MAX) pass while VARCHAR(0) and VARCHAR(8001) fail; no spaces are allowed inside
        // these parentheses.
        String max8000WithMaxRegex = "(\\(([1-9]\\d{0,2}|[1-7]\\d{3}|8000|MAX|max)\\))?";
        // Same range without MAX, used for CHAR.
        String max8000WithoutMaxRegexp = "(\\(([1-9]\\d{0,2}|[1-7]\\d{3}|8000)\\))?";

        // H2
        DIALECT_PATTERNS.put(DatabaseType.H2, Arrays.asList(
                "CHAR" + length, "NCHAR" + length, "VARCHAR" + length, "VARCHAR_IGNORECASE" + length, "CLOB", "NCLOB",
                "BINARY" + length, "BLOB",
                "BOOLEAN",
                "TINYINT", "SMALLINT", "INTEGER", "INT", "BIGINT", "DECIMAL" + precision, "REAL", "FLOAT" + length,
                "DATE", "TIME" + length, "TIMESTAMP" + length,
                "IDENTITY",
                "JSON", "UUID"
        ));

        // Microsoft SQL Server
        DIALECT_PATTERNS.put(DatabaseType.MSSQL, Arrays.asList(
                "BIGINT", "INT", "SMALLINT", "TINYINT", "BIT", "DECIMAL" + precision, "NUMERIC" + precision,
                "MONEY", "SMALLMONEY", "FLOAT" + length, "REAL",
                "DATETIME", "DATETIME2" + length, "DATE", "TIME" + length, "DATETIMEOFFSET" + length,
                "CHAR" + lengthWithMax, "VARCHAR" + lengthWithMax, "TEXT", "NCHAR" + lengthWithMax, "NVARCHAR" + lengthWithMax, "NTEXT",
                "BINARY" + lengthWithMax, "VARBINARY" + lengthWithMax, "IMAGE"
        ));

        // MySQL
        DIALECT_PATTERNS.put(DatabaseType.MYSQL, Arrays.asList(
                "TINYINT", "SMALLINT", "MEDIUMINT", "INT", "INTEGER", "BIGINT", "BIT", "BOOL",
                "FLOAT", "DOUBLE", "DECIMAL" + precision, "NUMERIC" + precision,
                "DATE", "DATETIME", "TIMESTAMP", "TIME", "YEAR" + length,
                "CHAR" + length, "VARCHAR" + length, "TINYBLOB", "TINYTEXT", "BLOB", "TEXT", "MEDIUMBLOB", "MEDIUMTEXT", "LONGBLOB", "LONGTEXT"
        ));

        // Oracle
        DIALECT_PATTERNS.put(DatabaseType.ORACLE, Arrays.asList(
                "CHAR" + lengthOracle, "VARCHAR2" + lengthOracle, "NCHAR" + lengthOracle, "NVARCHAR2" + lengthOracle,
                "NUMBER" + precision, "FLOAT" + length, "BINARY_FLOAT", "BINARY_DOUBLE",
                "LONG", "LONG RAW", "RAW" + length,
                "DATE", "TIMESTAMP" + length,
                "BLOB", "CLOB", "NCLOB", "BFILE",
                "ROWID", "UROWID" + length
        ));

        // Postgres
        DIALECT_PATTERNS.put(DatabaseType.POSTGRES, Arrays.asList(
                "BIGINT", "BIGSERIAL", "BIT" + length, "BOOLEAN",
                "CHAR" + length, "CHARACTER" + length, "VARCHAR" + length, "TEXT",
                "DATE",
                "DOUBLE PRECISION", "INTEGER", "JSON", "JSONB",
                "MONEY", "NUMERIC" + precision, "REAL", "SMALLINT", "SMALLSERIAL", "SERIAL", "TEXT",
                "TIME" + length, "TIMESTAMP" + length,
                "UUID"
        ));

        // AWS Redshift
        DIALECT_PATTERNS.put(DatabaseType.REDSHIFT, Arrays.asList(
                "SMALLINT", "INT2", "INTEGER", "INT", "INT4", "BIGINT", "INT8",
                "DECIMAL" + precision, "NUMERIC" + precision,
                "REAL", "FLOAT4", "DOUBLE PRECISION", "FLOAT8", "FLOAT",
                "CHAR", "CHARACTER", "NCHAR", "BPCHAR", "VARCHAR" + length, "CHARACTER VARYING" + length,
                "NVARCHAR" + length, "TEXT",
                "DATE", "TIME", "TIMETZ", "TIMESTAMP", "TIMESTAMPTZ",
                "BOOLEAN", "BOOL",
                "HLLSKETCH", "SUPER", "VARBYTE", "VARBINARY", "BINARY VARYING",
                "GEOMETRY", "GEOGRAPHY"
        ));

        // Snowflake
        DIALECT_PATTERNS.put(DatabaseType.SNOWFLAKE, Arrays.asList(
                "NUMBER" + precision, "DECIMAL" + precision, "NUMERIC" + precision,
                "INT", "INTEGER", "BIGINT", "SMALLINT", "TINYINT", "BYTEINT",
                "FLOAT", "FLOAT4", "FLOAT8", "DOUBLE", "DOUBLE PRECISION", "REAL",
                "DECFLOAT",
                "VARCHAR" + length, "CHAR" + length, "CHARACTER" + length, "STRING", "TEXT",
                "BINARY" + length, "VARBINARY" + length,
                "BOOLEAN",
                "DATE", "DATETIME", "TIME", "TIMESTAMP", "TIMESTAMP_LTZ", "TIMESTAMP_NTZ", "TIMESTAMP_TZ",
                "VARIANT", "OBJECT", "ARRAY",
                "GEOGRAPHY", "GEOMETRY", "VECTOR" + vectorParam));

        // Microsoft Synapse
        DIALECT_PATTERNS.put(DatabaseType.SYNAPSE, Arrays.asList(
                "DATETIMEOFFSET" + length, "DATETIME2" + length, "DATETIME", "SMALLDATETIME", "DATE", "TIME" + length,
                "FLOAT" + length, "REAL" + length,
                "DECIMAL" + precision, "NUMERIC" + precision, "MONEY", "SMALLMONEY",
                "SMALLINT", "BIGINT", "INT", "TINYINT", "BIT",
                "NVARCHAR" + lengthWithMax, "NCHAR" + lengthWithMax, "VARCHAR" + lengthWithMax, "CHAR" + lengthWithMax,
                "VARBINARY" + lengthWithMax, "BINARY" + lengthWithMax,
                "UNIQUEIDENTIFIER"
        ));

        // Microsoft Fabric Warehouse
        DIALECT_PATTERNS.put(DatabaseType.FABRIC_WAREHOUSE, List.of(
                "BIT",
                "SMALLINT", "INT", "BIGINT", "DECIMAL" + precision, "NUMERIC" + precision,
                "FLOAT" + length, "REAL",
                "DATE",
                "TIME" + mandatory1to6Length,"DATETIME2" + mandatory1to6Length, 
                "CHAR" + max8000WithoutMaxRegexp, "VARCHAR"  + max8000WithMaxRegex, 
                "VARBINARY" + max8000WithMaxRegex, "UNIQUEIDENTIFIER"
        ));
    }

    /**
     * Returns true on the first match, trying built-in patterns before custom ones; a null type or
     * dialect yields false.
     */
    public boolean isValidDataType(String type, DatabaseType dbType) {
        if (type == null || dbType == null) {
            return false;
        }

        // Outer whitespace is removed and letters are upper-cased, so ' varchar(50) ' becomes
        // VARCHAR(50). Inner spacing is kept, so multi-word names like DOUBLE PRECISION need
        // exactly one space.
        String sanitizedType = type.trim().toUpperCase();

        // First check regexes from the static map
        List<String> patterns = DIALECT_PATTERNS.get(dbType);
        if (patterns != null) {
            for (String pattern : patterns) {
                // Pattern.matches compiles the fragment on every call and requires the whole
                // string to match.
                if (Pattern.matches("^" + pattern + "$", sanitizedType)) {
                    return true;
                }
            }
        }

        // If not yet accepted check from properties
        String customPatterns = propertiesAccessor.getProperty("mirror." + dbType.getCode().toLowerCase() + ".customDataTypePatterns");

        // The property key is mirror.<lower-cased dialect code>.customDataTypePatterns. A missing
        // or blank value means there are no custom rules, so the result is false.
        if (customPatterns != null && !customPatterns.isBlank()) {
            // Semicolons with any surrounding whitespace separate rules, so 'GEOMETRY ;
            // INTERVAL.*' yields GEOMETRY and INTERVAL.*. An empty piece, as from a leading or
            // doubled semicolon, is skipped below.
            String[] rules = customPatterns.split("\\s*;\\s*");
            for (String rule : rules) {
                if (!rule.isBlank()) {
                    try {
                        // Rules match case-insensitively against the already upper-cased type, so
                        // lower-case rules still apply.
                        if (Pattern.matches("(?i)^" + rule + "$", sanitizedType)) {
                            return true;
                        }
                    } catch (PatternSyntaxException e) {
                        // A rule that is not a valid regex is logged, and the remaining rules are
                        // still tried.
                        logger.warn("Unable to parse {}", rule, e);
                    }
                }
            }
        }

        return false;
    }
}
