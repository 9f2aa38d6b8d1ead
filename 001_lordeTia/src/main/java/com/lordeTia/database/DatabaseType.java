/*
 * Enumerates the supported source and target kinds, both databases and file stores, and records
 * which capabilities each has. Each constant carries a lower-case code derived from its name,
 * which is used for lookup and case-insensitive matching. Capabilities are fixed Guava sets.
 * Instance methods test whether this constant is in a set, while static helpers take a possibly
 * null type and combine sets, for example treating every non-database type as a file system and
 * deciding compression from the gzip set.
 */
package com.lordeTia.database;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.util.lang.EnumUtils;

public enum DatabaseType {

    FABRIC_WAREHOUSE,
    H2,
    MYSQL,
    ORACLE,
    POSTGRES,
    REDSHIFT,
    MSSQL,
    SYNAPSE,
    SNOWFLAKE,
    S3,
    AZURE_STORAGE,
    GCP_STORAGE,
    LOCAL;

    /**
     * Lower-case form of the constant name, set once in the constructor; for example MSSQL gives
     * "mssql" and AZURE_STORAGE gives "azure_storage".
     */
    private final String code;

    /**
     * Holds every constant but in its own order, which Guava's ImmutableSet keeps on iteration, so
     * getAllTypes iterates FABRIC_WAREHOUSE, H2, REDSHIFT and so on up to LOCAL rather than in
     * declaration order.
     */
    private static final ImmutableSet<DatabaseType> ALL = ImmutableSet.of(
            FABRIC_WAREHOUSE,
            H2,
            REDSHIFT,
            S3,
            AZURE_STORAGE,
            SYNAPSE,
            GCP_STORAGE,
            MYSQL,
            ORACLE,
            POSTGRES,
            SNOWFLAKE,
            MSSQL,
            LOCAL);

    private static final ImmutableSet<DatabaseType> LITE_TYPES = ImmutableSet.of(
            H2,
            MYSQL,
            POSTGRES
    );

    /**
     * Membership here decides isDatabase and, by negation, isFileSystem; the nine entries leave
     * S3, AZURE_STORAGE, GCP_STORAGE and LOCAL as file systems.
     */
    private static final ImmutableList<DatabaseType> IS_DB = ImmutableList.of(
            FABRIC_WAREHOUSE,
            H2,
            MYSQL,
            ORACLE,
            POSTGRES,
            REDSHIFT,
            MSSQL,
            SYNAPSE,
            SNOWFLAKE);

    private static final ImmutableSet<DatabaseType> IS_CLOUD_FS = ImmutableSet.of(AZURE_STORAGE, GCP_STORAGE, S3);

    public static final ImmutableSet<DatabaseType> UPSERT_USING_INTERMEDIARY_FILE = ImmutableSet.of(
            AZURE_STORAGE,
            FABRIC_WAREHOUSE,
            GCP_STORAGE,
            LOCAL,
            REDSHIFT,
            S3,
            SYNAPSE);

    public static final ImmutableSet<DatabaseType> COPY_COMMAND_SUPPORTS_GZIP = ImmutableSet.of(FABRIC_WAREHOUSE, REDSHIFT, SYNAPSE, SNOWFLAKE);

    public static final ImmutableSet<DatabaseType> COPY_COMMAND_SUPPORTS_MULTIPLE_FILES = ImmutableSet.of(FABRIC_WAREHOUSE, REDSHIFT, SYNAPSE, SNOWFLAKE);

    public static final ImmutableSet<DatabaseType> CAN_DELETE_DUPLICATES = ImmutableSet.of(FABRIC_WAREHOUSE, SYNAPSE);

    public static final ImmutableSet<DatabaseType> USES_COPY_INTO = ImmutableSet.of(FABRIC_WAREHOUSE, REDSHIFT, SYNAPSE);

    private static final ImmutableSet<DatabaseType> SUPPORTS_DELETE_VIA_FILES = ImmutableSet.of(FABRIC_WAREHOUSE);

    public static final ImmutableSet<DatabaseType> COPY_COMMAND_REQUIRES_EXISTING_FILES = ImmutableSet.of(REDSHIFT, SNOWFLAKE);

    public static final ImmutableSet<DatabaseType> COPY_COMMAND_SUPPORTS_WILDCARDS = ImmutableSet.of(FABRIC_WAREHOUSE, SYNAPSE);

    public static final ImmutableSet<DatabaseType> GZIP_INTERMEDIARY_FILES = ImmutableSet.of(AZURE_STORAGE, GCP_STORAGE, LOCAL, REDSHIFT,
            S3, SNOWFLAKE, SYNAPSE);

    public static final ImmutableSet<DatabaseType> SUPPORTS_QUOTE_IDENTIFIERS = ImmutableSet.of(
            ORACLE,
            POSTGRES,
            SNOWFLAKE);

    public static final ImmutableSet<DatabaseType> SUPPORTS_USE_UNICODE = ImmutableSet.of(
            FABRIC_WAREHOUSE,
            MSSQL,
            SYNAPSE);

    private DatabaseType() {
        code = name().toLowerCase();
    }

    public String getCode() {
        return code;
    }

    public static ImmutableSet<DatabaseType> getLiteTypes() {
        return LITE_TYPES;
    }

    public static ImmutableSet<DatabaseType> getAllTypes() {
        return ALL;
    }

    public static DatabaseType getByCode(String code) {
        return EnumUtils.getUpperCaseEnumFromCode(DatabaseType.class, code, EnumUtils.EnumConfig.NULL_AND_EMPTY_TO_NULL);
    }

    /**
     * Compares against the lower-case code ignoring case, so "MySQL" and "MYSQL" both match MYSQL;
     * a null argument gives false.
     */
    public boolean matches(String databaseType) {
        return code.equalsIgnoreCase(databaseType);
    }

    /**
     * True for the three members of USES_COPY_INTO plus SNOWFLAKE; null gives false.
     */
    public static boolean usesMergeInsteadOfUpsert(DatabaseType databaseType){
        return databaseType == FABRIC_WAREHOUSE || databaseType == SNOWFLAKE || databaseType == SYNAPSE || databaseType == REDSHIFT;
    }

    public boolean copyCommandSupportsGzip() {
        return COPY_COMMAND_SUPPORTS_GZIP.contains(this);
    }

    public boolean copyCommandSupportsMultipleFiles() {
        return COPY_COMMAND_SUPPORTS_MULTIPLE_FILES.contains(this);
    }

    public boolean copyCommandRequiresExistingFiles() {
        return COPY_COMMAND_REQUIRES_EXISTING_FILES.contains(this);
    }

    public boolean copyCommandSupportsWildcards() {
        return COPY_COMMAND_SUPPORTS_WILDCARDS.contains(this);
    }

    public boolean canDeleteDuplicates() {
        return CAN_DELETE_DUPLICATES.contains(this);
    }

    public boolean usesCopyInto() {
        return USES_COPY_INTO.contains(this);
    }

    public boolean gzipIntermediaryFiles() {
        return GZIP_INTERMEDIARY_FILES.contains(this);
    }

    public static boolean isDatabase(DatabaseType databaseType) {
        return databaseType != null && IS_DB.contains(databaseType);
    }

    public static boolean isFileSystem(DatabaseType databaseType) {
        // Any non-null type outside IS_DB counts, so LOCAL is a file system here even though it is
        // not in IS_CLOUD_FS.
        return databaseType != null && !isDatabase(databaseType);
    }

    public static boolean isCloudFileSystem(DatabaseType databaseType) {
        return databaseType != null && IS_CLOUD_FS.contains(databaseType);
    }

    /**
     * Only types in GZIP_INTERMEDIARY_FILES are compressed, and for databases among them the flag
     * is ignored. For example, REDSHIFT with compressionEnabled false gives true, S3 gives false
     * with false and true with true, and FABRIC_WAREHOUSE always gives false. A null type throws
     * NullPointerException because the instance method is called first.
     */
    public static boolean useCompression(DatabaseType databaseType, boolean compressionEnabled) {
        return databaseType.gzipIntermediaryFiles() && (isDatabase(databaseType) || compressionEnabled);
    }

    public boolean supportsQuoteIdentifiers() {
        return SUPPORTS_QUOTE_IDENTIFIERS.contains(this);
    }

    public boolean supportsUseUnicode() {
        return SUPPORTS_USE_UNICODE.contains(this);
    }

    /**
     * LOCAL is the only exempt type; null returns true because LOCAL.equals(null) is false.
     */
    public static boolean requiresDbConnection(DatabaseType databaseType) {
        return !LOCAL.equals(databaseType);
    }

    public static boolean supportsDeleteViaIntermediaryFiles(DatabaseType databaseType){
        return databaseType != null && SUPPORTS_DELETE_VIA_FILES.contains(databaseType);
    }
}
