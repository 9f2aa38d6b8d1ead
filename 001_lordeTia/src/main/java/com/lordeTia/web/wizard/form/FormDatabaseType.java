/*
 * Lists every storage target the wizard form can offer. Each constant carries a message key for
 * its label, an optional property name for quoting identifiers, a lower-case code and the
 * DatabaseType it maps to. Static sets group the constants for the form: SQL databases, the
 * evaluation-only H2, cloud storage and local storage. Lookups run both ways: from a DatabaseType
 * by way of a mapping that skips the Fabric entry, and from a code string.
 */
package com.lordeTia.web.wizard.form;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.database.DatabaseType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public enum FormDatabaseType {
    H2("application.database.h2.name", null),
    REDSHIFT("application.database.redshift.name", null),
    SYNAPSE("application.database.synapse.name", null),
    FABRIC_WAREHOUSE("application.database.fabric_warehouse.name", null),
    MYSQL("application.database.mysql.name", null),
    /**
     * Only ORACLE, POSTGRES and SNOWFLAKE name a quote-identifiers property; every other constant
     * passes null.
     */
    ORACLE("application.database.oracle.name", "mirror.oracle.jdbc.quote.identifiers"),
    POSTGRES("application.database.postgres.name", "mirror.postgres.jdbc.quote.identifiers"),
    SNOWFLAKE("application.database.snowflake.name", "mirror.snowflake.jdbc.quote.identifiers"),
    MSSQL("application.database.mssql.name", null),
    S3("application.database.s3.name", null),
    AZURE_STORAGE("application.database.azure_storage.name", null),
    /**
     * The only constant that uses the full constructor: it shares DatabaseType.AZURE_STORAGE with
     * AZURE_STORAGE and is marked as Fabric.
     */
    FABRIC_STORAGE("application.database.fabric_storage.name", null, DatabaseType.AZURE_STORAGE, true),
    GCP_STORAGE("application.database.gcp_storage.name", null),
    LOCAL("application.database.local.name", null);

    private static final List<FormDatabaseType> SSL_ALWAYS_ON = List.of(
            FormDatabaseType.FABRIC_WAREHOUSE,
            FormDatabaseType.REDSHIFT,
            FormDatabaseType.SNOWFLAKE,
            FormDatabaseType.SYNAPSE
    );
    public static final Set<FormDatabaseType> DBS_WITH_SCHEMA = Set.of(
            FormDatabaseType.FABRIC_WAREHOUSE,
            FormDatabaseType.MSSQL,
            FormDatabaseType.POSTGRES,
            FormDatabaseType.REDSHIFT,
            FormDatabaseType.SYNAPSE,
            FormDatabaseType.SNOWFLAKE
    );
    public static final ImmutableSet<FormDatabaseType> DB_EVALUATION_ONLY_STORAGE = ImmutableSet.of(H2);
    public static final ImmutableSet<FormDatabaseType> DB_STORAGE = ImmutableSet.of(
            FABRIC_WAREHOUSE,
            REDSHIFT,
            SYNAPSE,
            MYSQL,
            ORACLE,
            POSTGRES,
            SNOWFLAKE,
            MSSQL
    );
    public static final ImmutableSet<FormDatabaseType> CLOUD_STORAGE = ImmutableSet.of(
            AZURE_STORAGE,
            FABRIC_STORAGE,
            GCP_STORAGE,
            S3
    );
    public static final ImmutableSet<FormDatabaseType> LOCAL_STORAGE = ImmutableSet.of(LOCAL);
    /**
     * Enum constants are built before this static field is set, so values() already holds every
     * constant when the mapping is computed.
     */
    private static final Map<DatabaseType, List<FormDatabaseType>> NON_FABRIC_DATABASE_TYPE_MAPPING = nonFabricDatabaseTypeMapping();
    private final String labelKey;
    private final String quoteIdentifiersProperty;
    /**
     * The constant's name in lower case, for example "azure_storage" for AZURE_STORAGE.
     */
    private final String code;
    private final DatabaseType databaseType;
    private final boolean isFabric;

    FormDatabaseType(
            String labelKey,
            String quoteIdentifiersProperty
    ) {
        this(labelKey, quoteIdentifiersProperty, null, false);
    }

    FormDatabaseType(
            String labelKey,
            String quoteIdentifiersProperty,
            DatabaseType databaseType,
            boolean isFabric) {
        this.labelKey = labelKey;
        this.quoteIdentifiersProperty = quoteIdentifiersProperty;
        this.code = name().toLowerCase();
        // Constants without an explicit type take the DatabaseType whose code equals their own,
        // for example "h2" for H2.
        if (databaseType != null) {
            this.databaseType = databaseType;
        } else {
            this.databaseType = DatabaseType.getByCode(this.code);
        }
        this.isFabric = isFabric;
    }

    public String getName() {
        return name();
    }

    public String getCode() {
        return code;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public String getQuoteIdentifiersProperty() {
        return quoteIdentifiersProperty;
    }

    /**
     * The result keeps declaration order; because two constants share DatabaseType.AZURE_STORAGE,
     * a set holding that type yields both AZURE_STORAGE and FABRIC_STORAGE.
     */
    public static List<FormDatabaseType> fromDatabaseTypes(Set<DatabaseType> types) {
        return Arrays.stream(FormDatabaseType.values())
                .filter(it -> types.contains(it.toDatabaseType()))
                .toList();
    }

    /**
     * Matching ignores case, so "Mssql" finds MSSQL; a null or unknown code returns null.
     */
    public static FormDatabaseType getByCode(String code) {
        for (FormDatabaseType type : values()) {
            if (type.getCode().equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }

    public DatabaseType toDatabaseType() {
        return this.databaseType;
    }

    public static FormDatabaseType fromDatabaseType(
            DatabaseType databaseType,
            boolean isFabric
    ) {
        if (databaseType == null) {
            return null;
        }
        // With the Fabric flag set, the databaseType argument is not consulted beyond its null
        // check.
        if (isFabric) {
            return FABRIC_STORAGE;
        }
        List<FormDatabaseType> formDatabaseTypes = NON_FABRIC_DATABASE_TYPE_MAPPING.get(databaseType);
        // The mapping leaves out FABRIC_STORAGE, so AZURE_STORAGE maps to one constant and returns
        // it; a type claimed by two non-Fabric constants throws here.
        if (formDatabaseTypes.size() > 1) {
            throw new IllegalStateException("Multiple form database types: " + formDatabaseTypes);
        } else {
            return formDatabaseTypes.getFirst();
        }
    }

    public static List<FormDatabaseType> getDatabasesWithSslAlwaysOn() {
        return SSL_ALWAYS_ON;
    }

    public static List<FormDatabaseType> getDatabases() {
        // ImmutableSet keeps insertion order, so the list starts with H2 and then follows the
        // DB_STORAGE order.
        ImmutableSet<FormDatabaseType> databases = ImmutableSet.<FormDatabaseType>builder()
                .addAll(DB_EVALUATION_ONLY_STORAGE)
                .addAll(DB_STORAGE)
                .build();
        return List.copyOf(databases);
    }

    public static List<FormDatabaseType> getFileSystemDatabases() {
        ImmutableSet<FormDatabaseType> fileSystemDatabases = ImmutableSet.<FormDatabaseType>builder()
                .addAll(CLOUD_STORAGE)
                .addAll(LOCAL_STORAGE)
                .build();
        return List.copyOf(fileSystemDatabases);
    }

    /**
     * Groups non-Fabric constants by their DatabaseType, with both the lists and the map made
     * immutable by the copyOf calls.
     */
    private static Map<DatabaseType, List<FormDatabaseType>> nonFabricDatabaseTypeMapping() {
        return Arrays.stream(FormDatabaseType.values())
                .filter(it -> !it.isFabric)
                .collect(Collectors.collectingAndThen(
                        Collectors.groupingBy(
                                FormDatabaseType::toDatabaseType,
                                Collectors.collectingAndThen(Collectors.toList(), List::copyOf)
                        ),
                        Map::copyOf
                ));
    }

}
