/*
 * Persists configuration entries as key, value, comment and default-flag rows in the config table,
 * and classifies keys by name. The static key lists are built once at class load from literal
 * names plus names supplied by Properties, and they feed the lookup sets that isDynamic,
 * isDatabaseProperty and getKeyWithoutNumericSuffix consult. A key may carry a trailing numeric
 * segment, as in "mirror.jdbc.url.2", which those methods split off before looking up the base
 * name, while getNumericSuffix returns the segment itself. Typed readers turn the stored string
 * into a Boolean or an Integer, and four named queries fetch entries by key, by a LIKE pattern on
 * the value, or as key-value pairs.
 */
package com.lordeTia.domain.config;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.CommonEntity;
import com.lordeTia.mirrordb.impl.Properties;
import com.lordeTia.util.StringUtilsExtension;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The JPQL FROM clauses below refer to this entity name, so renaming it breaks all four queries.
 */
@Entity(name = "config")
@Table(name = "config")
@TableGenerator(name = "sequenceGenerator_config",
        table = "SEQUENCE_TABLE_GENERATOR",
        pkColumnName = "SEQ_TABLE_NAME",
        pkColumnValue = "CONFIG",
        valueColumnName = "SEQ_NEXT_VALUE",
        initialValue = 1,
        allocationSize = 1
)
@NamedQueries({
        @NamedQuery(name = ConfigEntity.FIND_CONFIG_BY_KEY_QUERY, query = "SELECT c FROM config c where c.key = :key"),
        @NamedQuery(name = ConfigEntity.FIND_CONFIG_BY_LIKE_VALUE_QUERY, query = "SELECT c FROM config c where c.value like :value"),
        @NamedQuery(name = ConfigEntity.FIND_KEYS_AND_VALUES_BY_KEYS, query = "SELECT c.key, c.value FROM config c WHERE key IN (:keys)"),
        @NamedQuery(name = ConfigEntity.FIND_ALL_KEYS_AND_VALUES, query = "SELECT c.key, c.value FROM config c ORDER BY c.key ASC")
}
)
public class ConfigEntity extends CommonEntity {

    // Built during class initialization by appending the names from
    // Properties.getDbDriverParametrizedNames() to the literal keys; toList returns an
    // unmodifiable list, so nothing can be added at run time.
    public static final List<String> DATABASE_PROPERTY_KEYS = Stream.concat(Stream.of(
            "mirror.db.type",
            "mirror.jdbc.useConnectionString",
            "mirror.jdbc.url",
            "mirror.jdbc.username",
            "mirror.jdbc.password",
            "mirror.oracle.jdbc.quote.identifiers",
            "mirror.postgres.jdbc.quote.identifiers",
            "mirror.snowflake.jdbc.quote.identifiers",
            "mirror.jdbc.account",
            "mirror.jdbc.database",
            "mirror.jdbc.schema",
            "mirror.jdbc.encryption",
            "mirror.mssql.useUnicode",
            "mirror.synapse.useUnicode",
            //built-in DB
            "lordeTia.builtindb.config.db.type",
            "lordeTia.builtindb.mirror.jdbc.url",
            "lordeTia.builtindb.mirror.jdbc.username",
            "lordeTia.builtindb.mirror.jdbc.password",
            "mirror.jdbc.connectTimeout",
            "mirror.jdbc.socketTimeout",
            "mirror.jdbc.c3p0.properties",
            "mirror.jdbc.proxy.enabled",
            "mirror.jdbc.proxy.authScheme",
            "mirror.jdbc.proxy.host",
            "mirror.jdbc.proxy.port",
            "mirror.jdbc.proxy.user",
            "mirror.jdbc.proxy.password",
            //azure synapse
            "mirror.synapse.azure.accountName",
            "mirror.synapse.azure.accountKey",
            "mirror.synapse.azure.sasToken",
            "mirror.synapse.azure.containerName",
            "mirror.synapse.azure.managedIdentityClientId",
            "mirror.synapse.azure.storageAuthType",
            "mirror.synapse.azure.authenticationChoice",
            //s3 redshift
            "mirror.redshift.s3.authenticationChoice",
            "mirror.redshift.s3.accessKey",
            "mirror.redshift.s3.secretKey",
            "mirror.redshift.s3.bucketName",
            "mirror.redshift.s3.region",
            //s3 s3
            "mirror.s3.s3.authenticationChoice",
            "mirror.s3.s3.accessKey",
            "mirror.s3.s3.secretKey",
            "mirror.s3.s3.bucketName",
            "mirror.s3.s3.region",
            //azure storage
            "mirror.azure_storage.accountName",
            "mirror.azure_storage.accountKey",
            "mirror.azure_storage.sasToken",
            "mirror.azure_storage.clientId",
            "mirror.azure_storage.clientSecret",
            "mirror.azure_storage.containerName",
            "mirror.azure_storage.managedIdentityClientId",
            "mirror.azure_storage.tenantId",
            "mirror.azure_storage.workspace",
            "mirror.azure_storage.lakehouse",
            "mirror.azure_storage.lakehouseDir",
            "mirror.azure_storage.isFabric",
            "mirror.azure_storage.authenticationChoice",
            "mirror.azure_storage.useHierarchicalNamespace",
            "mirror.azure_storage.deleteBatchSize",
            //gcp storage
            "mirror.gcp_storage.bucketName",
            "mirror.gcp_storage.serviceAccountKey",
            "mirror.local.directory",
            "mirror.local.directory.attachments",
            "mirror.local.directory.backups",
            "mirror.local.directory.archives",
            "mirror.local.directory.replicas",
            "mirror.snowflake.authenticationChoice",
            "mirror.snowflake.tableType",
            "mirror.snowflake.privateKeyFile",
            "mirror.snowflake.privateKeyFilePassword",
            "mirror.snowflake.pat",
            //fabric warehouse
            "mirror.fabric_warehouse.fileMaxRows",
            "mirror.fabric_warehouse.http.maxTries",
            "mirror.fabric_warehouse.http.tryTimeoutInSeconds",
            "mirror.fabric_warehouse.azure.endpointUrl",
            "mirror.fabric_warehouse.azure.blobUrl",
            "mirror.fabric_warehouse.fabricEndpoint",
            "mirror.fabric_warehouse.azure.storageAuthType",
            "mirror.fabric_warehouse.containerName",
            "mirror.fabric_warehouse.warehouse",
            "mirror.fabric_warehouse.tenantId",
            "mirror.fabric_warehouse.workspace",
            "mirror.fabric_warehouse.lakehouse",
            "mirror.fabric_warehouse.lakehouseDir",
            "mirror.fabric_warehouse.authenticationChoice",
            "mirror.fabric_warehouse.clientId",
            "mirror.fabric_warehouse.clientSecret",
            "mirror.fabric_warehouse.deleteBatchSize",
            "mirror.fabric_warehouse.copyIntoStrategy",
            "mirror.fabric_warehouse.stringMappingBytesPerCharacter",
            //other parameters
            "mirror.database.batchSize",
            "mirror.database.batchSize.read",
            "mirror.database.batchSize.delete",
            "mirror.jdbc.c3p0.properties.initialPoolSize",
            "mirror.jdbc.c3p0.properties.minPoolSize",
            "mirror.jdbc.c3p0.properties.maxPoolSize",
            "serviceNow.asyncWorker.dp.threadPool.size",
            "mirror.jdbc.queryTimeout",
            "lordeTia.replication.delete.flagColumn.dataType",
            "lordeTia.replication.useIntermediaryFiles",
            "lordeTia.replication.useMergeInsteadOfUpsert",
            "mirror.database.cleanDataWithDeleteCommand",
            "mirror.database.batchSize.copyFromTableToTable",
            "mirror.database.useDatabase",

            "mirror.jdbc.retry.maxAttempts",
            "mirror.jdbc.retry.backoff.interval",
            "mirror.jdbc.retry.backoff.multiplier",
            "mirror.aurora_mysql.retryOn",
            "mirror.mysql.retryOn",
            "mirror.aws_wrapper_mysql.retryOn",
            "mirror.mssql.retryOn",
            "mirror.sqlserver.retryOn",
            "mirror.postgres.retryOn",
            "mirror.aws_wrapper_postgres.retryOn",
            "mirror.oracle.retryOn",
            "mirror.redshift.retryOn",
            "mirror.synapse.retryOn",
            "mirror.snowflake.retryOn",
            "mirror.fabric_warehouse.retryOn",

            //custom data types
            "mirror.h2.customDataTypePatterns",
            "mirror.mssql.customDataTypePatterns",
            "mirror.synapse.customDataTypePatterns",
            "mirror.mysql.customDataTypePatterns",
            "mirror.oracle.customDataTypePatterns",
            "mirror.postgres.customDataTypePatterns",
            "mirror.redshift.customDataTypePatterns",
            "mirror.redshift.customDataTypePatterns",


            "mirror.postgres.dropTableUsesCascade",
            "mirror.snowflake.dropIcebergTableUsesPurge"),
            Properties.getDbDriverParametrizedNames().stream())
            .toList();

    // Must stay below DATABASE_PROPERTY_KEYS because static fields initialize in text order;
    // placed above it, copyOf would get null and class loading would fail. It gives the
    // constant-time lookups that the classification methods use.
    private static final ImmutableSet<String> DATABASE_PROPERTY_KEYS_SET = ImmutableSet.copyOf(DATABASE_PROPERTY_KEYS);

    // Each literal here also appears in DATABASE_PROPERTY_KEYS, but the built-in DB, retry, custom
    // data type and drop keys and a few others are left out, and the appended names come from
    // getDbDriverParametrizedNamesDynamic instead.
    public static final List<String> DATABASE_DYNAMIC_PROPERTIES = Stream.concat(Stream.of(
        "mirror.db.type",
                "mirror.jdbc.useConnectionString",
                "mirror.jdbc.url",
                "mirror.jdbc.username",
                "mirror.jdbc.password",
                "mirror.oracle.jdbc.quote.identifiers",
                "mirror.postgres.jdbc.quote.identifiers",
                "mirror.snowflake.jdbc.quote.identifiers",
                "mirror.jdbc.account",
                "mirror.jdbc.database",
                "mirror.jdbc.schema",
                "mirror.jdbc.encryption",
                "mirror.mssql.useUnicode",
                "mirror.synapse.useUnicode",
                "mirror.jdbc.connectTimeout",
                "mirror.jdbc.socketTimeout",
                "mirror.jdbc.c3p0.properties",
                "mirror.jdbc.proxy.enabled",
                "mirror.jdbc.proxy.authScheme",
                "mirror.jdbc.proxy.host",
                "mirror.jdbc.proxy.port",
                "mirror.jdbc.proxy.user",
                "mirror.jdbc.proxy.password",
                //azure synapse
                "mirror.synapse.azure.accountName",
                "mirror.synapse.azure.accountKey",
                "mirror.synapse.azure.sasToken",
                "mirror.synapse.azure.containerName",
                "mirror.synapse.azure.managedIdentityClientId",
                "mirror.synapse.azure.storageAuthType",
                "mirror.synapse.azure.authenticationChoice",
                //s3 redshift
                "mirror.redshift.s3.authenticationChoice",
                "mirror.redshift.s3.accessKey",
                "mirror.redshift.s3.secretKey",
                "mirror.redshift.s3.bucketName",
                "mirror.redshift.s3.region",
                //s3 s3
                "mirror.s3.s3.authenticationChoice",
                "mirror.s3.s3.accessKey",
                "mirror.s3.s3.secretKey",
                "mirror.s3.s3.bucketName",
                "mirror.s3.s3.region",
                //azure storage
                "mirror.azure_storage.accountName",
                "mirror.azure_storage.accountKey",
                "mirror.azure_storage.sasToken",
                "mirror.azure_storage.clientId",
                "mirror.azure_storage.clientSecret",
                "mirror.azure_storage.containerName",
                "mirror.azure_storage.managedIdentityClientId",
                "mirror.azure_storage.tenantId",
                "mirror.azure_storage.workspace",
                "mirror.azure_storage.lakehouse",
                "mirror.azure_storage.lakehouseDir",
                "mirror.azure_storage.isFabric",
                "mirror.azure_storage.authenticationChoice",
                "mirror.azure_storage.useHierarchicalNamespace",
                //gcp storage
                "mirror.gcp_storage.bucketName",
                "mirror.gcp_storage.serviceAccountKey",
                "mirror.local.directory",
                "mirror.local.directory.attachments",
                "mirror.local.directory.backups",
                "mirror.local.directory.archives",
                "mirror.local.directory.replicas",
                "mirror.snowflake.authenticationChoice",
                "mirror.snowflake.tableType",
                "mirror.snowflake.privateKeyFile",
                "mirror.snowflake.privateKeyFilePassword",
                "mirror.snowflake.pat",
                //fabric warehouse
                "mirror.fabric_warehouse.fileMaxRows",
                "mirror.fabric_warehouse.http.maxTries",
                "mirror.fabric_warehouse.http.tryTimeoutInSeconds",
                "mirror.fabric_warehouse.azure.endpointUrl",
                "mirror.fabric_warehouse.azure.blobUrl",
                "mirror.fabric_warehouse.fabricEndpoint",
                "mirror.fabric_warehouse.azure.storageAuthType",
                "mirror.fabric_warehouse.containerName",
                "mirror.fabric_warehouse.warehouse",
                "mirror.fabric_warehouse.tenantId",
                "mirror.fabric_warehouse.workspace",
                "mirror.fabric_warehouse.lakehouse",
                "mirror.fabric_warehouse.lakehouseDir",
                "mirror.fabric_warehouse.authenticationChoice",
                "mirror.fabric_warehouse.clientId",
                "mirror.fabric_warehouse.clientSecret",
                "mirror.fabric_warehouse.deleteBatchSize",

                //other parameters
                "mirror.database.batchSize",
                "mirror.database.batchSize.read",
                "mirror.database.batchSize.delete",
                "mirror.jdbc.c3p0.properties.initialPoolSize",
                "mirror.jdbc.c3p0.properties.minPoolSize",
                "mirror.jdbc.c3p0.properties.maxPoolSize",

                "mirror.jdbc.queryTimeout",
                "lordeTia.replication.delete.flagColumn.dataType",
                "lordeTia.replication.useIntermediaryFiles",
                "lordeTia.replication.useMergeInsteadOfUpsert",
                "mirror.database.cleanDataWithDeleteCommand",
                "mirror.database.batchSize.copyFromTableToTable",
                "mirror.database.useDatabase"),
                Properties.getDbDriverParametrizedNamesDynamic().stream())
            .toList();

    // Set.copyOf returns an unmodifiable set and throws on a null element, so a null name from
    // Properties would stop class initialization.
    public static final Set<String> DATABASE_DYNAMIC_PROPERTIES_SET = Set.copyOf(DATABASE_DYNAMIC_PROPERTIES);

    // Holds only names from Properties.getDbDriverParametrizedNamesOptional(), with no literal
    // keys.
    public static final Set<String> DATABASE_DYNAMIC_PROPERTIES_OPTIONAL_SET = Set.copyOf(Properties.getDbDriverParametrizedNamesOptional());

    // Each prefix ends with a dot, so it matches only keys with text after it, e.g.
    // "lordeTia.auth.ldap.role.mapping.admins", and never the bare prefix. Arrays.asList gives a
    // fixed-size list.
    public static final List<String> DYNAMIC_PROPERTIES_PREFIXES = Arrays.asList(
            "lordeTia.auth.ldap.role.mapping.",
            "lordeTia.auth.sso.saml.role.mapping.",
            "lordeTia.auth.sso.metadata.entityId.",
            "lordeTia.auth.sso.extendedMetadata.signingKey.",
            "lordeTia.auth.sso.extendedMetadata.encryptionKey.",
            "lordeTia.auth.sso.extendedMetadata.signingKeyPassword.",
            "lordeTia.auth.sso.extendedMetadata.encryptionKeyPassword."
    );

    // Needed because "lordeTia.auth.sso.extendedMetadata.signingKey.password" starts with the
    // signingKey. prefix and would otherwise count as dynamic; the encryptionKey entry works the
    // same way.
    public static final Set<String> DYNAMIC_PROPERTIES_EXCEPTIONS = Set.of(
            "lordeTia.auth.sso.extendedMetadata.signingKey.password",
            "lordeTia.auth.sso.extendedMetadata.encryptionKey.password"
    );
    // Physical table name, equal to the @Table name above.
    public static final String TABLE_NAME = "config";
    // These four names must equal the @NamedQuery names above and the QUERY_ constants in the
    // metamodel.
    public static final String FIND_CONFIG_BY_KEY_QUERY = "config.findByKey";
    public static final String FIND_CONFIG_BY_LIKE_VALUE_QUERY = "config.findByLikeValue";
    public static final String FIND_KEYS_AND_VALUES_BY_KEYS = "config.findKeysAndValuesByKeys";
    public static final String FIND_ALL_KEYS_AND_VALUES = "config.findAllKeysAndValues";
    @Column(name = "id")
    @GeneratedValue(strategy= GenerationType.TABLE, generator = "sequenceGenerator_config")
    @Id
    private Long id;
    // JPQL uses the field names key and value, while SQL sees property_key and property_value.
    @Column(name = "property_key")
    private String key;
    @Column(name = "property_value")
    private String value;
    @Column(name = "property_comment")
    private String comment;
    // A primitive, so a newly created entity starts as false.
    @Column(name = "isDefaultValue")
    private boolean isDefaultValue;

    @Override
    public Long getId() {
        return id;
    }
    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    // The accessors follow the boolean bean convention for a property named defaultValue, while
    // the field and the column keep the is prefix.
    public boolean isDefaultValue() {
        return isDefaultValue;
    }
    public void setDefaultValue(boolean isDefaultValue) {
        this.isDefaultValue = isDefaultValue;
    }
    // A null or empty value gives null; otherwise Boolean.valueOf gives true only for "true" in
    // any letter case, so "yes" or "1" yield false.
    @Transient
    public Boolean getBooleanValue() {
        if (value != null && !"".equals(value)) {
            return Boolean.valueOf(value);
        }
        return null;
    }

    // Never returns null despite the Boolean type. "mirror.jdbc.url.2" is dynamic because "2" is
    // numeric and "mirror.jdbc.url" is a database key.
    // "lordeTia.auth.sso.metadata.entityId.idp1" is dynamic by prefix. A null key is not
    // dynamic.
    @Transient
    public Boolean isDynamic() {
        // Exceptions are rejected before either test, so they are never dynamic even when a
        // numeric suffix or a prefix would match.
        if (key != null && !DYNAMIC_PROPERTIES_EXCEPTIONS.contains(key)) {
            // numbered copy of a database property, e.g. "mirror.jdbc.url.2"
            if (key.contains(".") && StringUtilsExtension.isNumeric(StringUtilsExtension.getStringAfterTheLastDot(key))
                    && DATABASE_PROPERTY_KEYS_SET.contains(StringUtilsExtension.getStringBeforeTheLastDot(key))) {
                return true;
            }
            // Also reached when the suffix is numeric but the base is not a database key;
            // "lordeTia.auth.ldap.role.mapping.5" is then dynamic through its prefix.
            return DYNAMIC_PROPERTIES_PREFIXES.stream().anyMatch(prefix -> key.startsWith(prefix));
        }
        return false;
    }

    // Unlike isDynamic, a plain database key counts here: "mirror.jdbc.url" and
    // "mirror.jdbc.url.2" both give true, and "lordeTia.x.2" gives false.
    @Transient
    public boolean isDatabaseProperty() {
        if (key == null) {
            return false;
        }
        // When the last segment is numeric, only the base is looked up and the full key is not
        // tried.
        if (key.contains(".") && StringUtilsExtension.isNumeric(StringUtilsExtension.getStringAfterTheLastDot(key))) {
            return DATABASE_PROPERTY_KEYS_SET.contains(StringUtilsExtension.getStringBeforeTheLastDot(key));
        }
        return DATABASE_PROPERTY_KEYS_SET.contains(key);
    }

    // Unlike getKeyWithoutNumericSuffix, this does not require the base to be a database key.
    // "lordeTia.x.7" yields 7, and "mirror.jdbc.url" yields empty.
    @Transient
    public Optional<Long> getNumericSuffix() {
        // Only a dotted key can have a suffix, so "7" alone or a null key yields empty.
        if (key != null && key.contains(".")) {
            String suffix = StringUtilsExtension.getStringAfterTheLastDot(key);
            // If the suffix passes isNumeric but does not fit in a long, Long.valueOf throws
            // NumberFormatException.
            return StringUtilsExtension.isNumeric(suffix) ? Optional.of(Long.valueOf(suffix)) : Optional.empty();
        }
        return Optional.empty();
    }

    // A null entity, a null value or an empty value returns defaultValue, which may itself be
    // null; "42" gives 42, while " 42" or "4.2" make Integer.valueOf throw NumberFormatException.
    public static Integer getIntegerValue(ConfigEntity conf, Integer defaultValue) {
        if (conf != null && conf.getValue() != null && !"".equals(conf.getValue())) {
            return Integer.valueOf(conf.getValue());
        }
        return defaultValue;
    }

    // Delegates to the static overload with this entity's key.
    @Transient
    public String getKeyWithoutNumericSuffix() {
        return getKeyWithoutNumericSuffix(key);
    }

    // Strips the last segment only when it is numeric and the rest is a database key.
    // "mirror.jdbc.url.3" becomes "mirror.jdbc.url", "lordeTia.x.3" comes back unchanged, and
    // null stays null.
    public static String getKeyWithoutNumericSuffix(String key) {
        if (key != null && key.contains(".") && StringUtilsExtension.isNumeric(StringUtilsExtension.getStringAfterTheLastDot(key))) {
            String keyWithoutSuffix = StringUtilsExtension.getStringBeforeTheLastDot(key);
            // Requiring a known base keeps other numbered keys whole, so
            // "lordeTia.auth.ldap.role.mapping.5" is returned unchanged.
            if (DATABASE_PROPERTY_KEYS_SET.contains(keyWithoutSuffix)) {
                return keyWithoutSuffix;
            }
        }
        return key;
    }
}
