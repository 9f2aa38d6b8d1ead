/*
 * Reads the mirror database settings from the Spring environment, PropertiesAccessor and
 * DynamicDatabaseProperties. Most values are resolved once in the constructor and then returned
 * unchanged by the getters. Some, such as getUseUnicode, the isStore… flags, the JSON flags and
 * getSynapseIndexType, look their property up again on every call. Property keys are mostly built
 * from the driver or database code, so the driver is resolved first and then determines which keys
 * are read. usesDatabase combines an optional explicit flag with the database type, and
 * storesDataToFilesInCloud is defined as its negation.
 */
package com.lordeTia.mirrordb;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.mirrordb.dialect.SynapseIndexType;
import com.lordeTia.service.mirror.local.LocalDirectory;
import com.lordeTia.service.mirror.local.LocalDirectoryImpl;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class MirrorDbConfigurationImpl implements MirrorDbConfiguration {

    private final StorageAuthenticationDetails storageAuthenticationDetails;
    private final PropertiesAccessor propertiesAccessor;
    private final String mirrorDbCode;
    private final DatabaseDriver databaseDriver;
    private final boolean quoteIdentifiers;
    private final boolean sanitizeKeyWords;
    private final boolean dropTableUsesCascade;
    private final boolean dropIcebergTableUsesPurge;
    private final String dataTimeZoneAsString;
    private final TimeZone dataTimeZone;
    private final CopySupport copySupport;
    private final boolean setJdbcTypes;
    /**
     * Empty when the property is absent, which lets usesDatabase tell "not configured" apart from
     * an explicit false.
     */
    private final Optional<Boolean> useDatabase;
    private final boolean logDuration;
    private final boolean captureMetrics;
    private final DynamicDatabaseProperties dynamicDatabaseProperties;
    private final BatchSizes batchSizes;
    private final boolean useSerializableAccessDelete;
    private final int maxPoolSize;
    private final ImmutableSet<String> retryOn;
    private final LocalDirectory localDirectory;

    /**
     * The order of assignments matters: databaseDriver must exist before any key that embeds it is
     * built, and quoteIdentifiers must be set before the sanitizeKeyWords default is derived from
     * it.
     */
    public MirrorDbConfigurationImpl(
        @Autowired Environment environment,
        @Autowired PropertiesAccessor propertiesAccessor,
        @Autowired(required = false) StorageAuthenticationDetails storageAuthenticationDetails,
        @Autowired DynamicDatabaseProperties dynamicDatabaseProperties,
        @Autowired BatchSizes batchSizes,
        @Autowired DirectoryPathNormalizer directoryPathNormalizer
    ) {
        this.dynamicDatabaseProperties = dynamicDatabaseProperties;
        // The storage details bean is optional for injection; when none is available, a
        // StorageAuthenticationDetailsNone takes its place so the getter does not return null.
        this.storageAuthenticationDetails = Objects.requireNonNullElseGet(storageAuthenticationDetails, StorageAuthenticationDetailsNone::new);
        this.propertiesAccessor = propertiesAccessor;
        this.mirrorDbCode = environment.getRequiredProperty("mirrorDbContext.dbCode");
        // The driver is chosen from both the environment code and the JDBC URL, and every later
        // per-database key depends on it.
        this.databaseDriver = DatabaseDriver.from(mirrorDbCode, dynamicDatabaseProperties.getProperty("mirror.jdbc.url"));
        // The key segment comes from the database type's code, whereas several keys below
        // concatenate the driver object itself.
        this.quoteIdentifiers = dynamicDatabaseProperties.getBooleanProperty("mirror." + databaseDriver.getDatabaseType().getCode() + ".jdbc.quote.identifiers", false);
        this.dropTableUsesCascade = propertiesAccessor.getBooleanProperty("mirror." + databaseDriver.getDatabaseType().getCode() + ".dropTableUsesCascade", false);
        // The key segment is fixed rather than taken from the driver, so every database type reads
        // this flag from the same key.
        this.dropIcebergTableUsesPurge = propertiesAccessor.getBooleanProperty("mirror." + "snowflake" + ".dropIcebergTableUsesPurge", false);
        Boolean sanitizeKeyWords = propertiesAccessor.getProperty("mirror." + databaseDriver + ".jdbc.sanitizeKeyWords", Boolean.class);
        // An explicit property wins. Otherwise the value is the inverse of quoteIdentifiers:
        // quoting on with no property gives false, and quoting off gives true.
        this.sanitizeKeyWords = sanitizeKeyWords != null ? sanitizeKeyWords : !quoteIdentifiers;
        this.dataTimeZoneAsString = propertiesAccessor.getProperty("lordeTia.mirrorTable.timeZone", "UTC");
        // TimeZone.getTimeZone returns GMT for an unrecognised ID instead of failing, so a
        // misspelt zone silently becomes GMT while the string getter still returns the misspelt
        // text.
        this.dataTimeZone = TimeZone.getTimeZone(dataTimeZoneAsString);
        // Combines the optional per-driver strategy property with three capability flags reported
        // by the database type.
        this.copySupport = new CopySupport(
            Optional.ofNullable(propertiesAccessor.getProperty("mirror." + databaseDriver + ".copyIntoStrategy", CopyStrategy.class)),
            databaseDriver.getDatabaseType().copyCommandSupportsMultipleFiles(),
            databaseDriver.getDatabaseType().copyCommandRequiresExistingFiles(),
            databaseDriver.getDatabaseType().copyCommandSupportsWildcards()
        );
        this.setJdbcTypes = propertiesAccessor.getBooleanProperty("mirror." + databaseDriver + ".setJdbcTypes", false);
        String useDatabaseValue = dynamicDatabaseProperties.getProperty("mirror.database.useDatabase");
        // Boolean.parseBoolean treats anything other than "true", ignoring case, as false. For
        // example, "yes" yields Optional.of(false), while an absent property yields
        // Optional.empty().
        this.useDatabase = useDatabaseValue == null ? Optional.empty() : Optional.of(Boolean.parseBoolean(useDatabaseValue));
        this.logDuration = propertiesAccessor.getBooleanProperty("mirror.database.logDuration", false);
        this.captureMetrics = propertiesAccessor.getBooleanProperty("mirror.database.captureMetrics", true);
        this.batchSizes = batchSizes;
        this.useSerializableAccessDelete = dynamicDatabaseProperties.getBooleanProperty("mirror.database.useSerializableAccess.delete");
        this.maxPoolSize = dynamicDatabaseProperties.getIntegerProperty("mirror.jdbc.c3p0.properties.maxPoolSize");
        String retryOnValue = propertiesAccessor.getProperty("mirror." + databaseDriver + ".retryOn", String.class, "");
        // The raw comma-separated string is converted to a set once here, so retryOn hands out the
        // same set on every call.
        this.retryOn = StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(retryOnValue);
        // The local directory is built from the same dynamic properties used for the other
        // database settings.
        this.localDirectory = new LocalDirectoryImpl(dynamicDatabaseProperties, directoryPathNormalizer);
    }

    @Override public StorageAuthenticationDetails getStorageAuthenticationDetails() {
        return storageAuthenticationDetails;
    }

    /**
     * Database type looked up by the mirror database code.
     */
    @Override
    public DatabaseType getMirrorDbType() {
        // Resolved from the code on each call rather than from databaseDriver, so it can differ
        // from getDatabaseDriver().getDatabaseType() if the URL led the driver elsewhere.
        return DatabaseType.getByCode(mirrorDbCode);
    }

    /**
     * Database code from the environment
     * @return H2 etc
     */
    @Override public String getMirrorDbCode() {
        return mirrorDbCode;
    }

    @Override public DatabaseDriver getDatabaseDriver() {
        return databaseDriver;
    }

    @Override
    public Optional<Boolean> getUseUnicode() {
        // The result is always present, because a missing property falls back to false;
        // MirrorDbConfigurationNoop returns an empty Optional instead.
        return Optional.of(dynamicDatabaseProperties.getBooleanProperty("mirror." + getMirrorDbCode() + ".useUnicode", false));
    }

    @Override public boolean isStoreDateTimeWithLocalTimezone() {
        return propertiesAccessor.getRequiredProperty("lordeTia.mirrorTable.storeDateTimeWithLocalTimezone", Boolean.class);
    }

    @Override public boolean isStoreGlideDurationAsNumber() {
        return propertiesAccessor.getRequiredProperty("lordeTia.mirrorTable.storeGlideDurationAsNumber", Boolean.class);
    }

    @Override public boolean isStoreScheduleDateTimeAsDateTime() {
        return propertiesAccessor.getRequiredProperty("lordeTia.mirrorTable.storeScheduleDateTimeAsDatetime", Boolean.class);
    }

    /**
     * When no value is available, this value will be false
     */
    @Override public boolean storeJsonAsJson() {
        return propertiesAccessor.getProperty("lordeTia.mirrorTable.storeJsonAsJson", Boolean.class, false);
    }

    @Override public boolean storeJsonAsJsonb() {
        return propertiesAccessor.getProperty("lordeTia.mirrorTable.storeJsonAsJsonb", Boolean.class, false);
    }

    @Override public SynapseIndexType getSynapseIndexType() {
        String synapseIndexTypeStr = propertiesAccessor.getProperty("mirror." + getMirrorDbCode() + ".indexType");
        // Returns null when no index type is configured, and Enum.valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        return synapseIndexTypeStr != null ? SynapseIndexType.valueOf(synapseIndexTypeStr) : null;
    }

    @Override public boolean quoteIdentifiers() {
        return quoteIdentifiers;
    }

    @Override public boolean sanitizeReservedWords() {
        return sanitizeKeyWords;
    }

    @Override public boolean dropTableUsesCascade() {
        return dropTableUsesCascade;
    }

    @Override public boolean dropIcebergTableUsesPurge() {
        return dropIcebergTableUsesPurge;
    }

    @Override public String getDataTimeZoneAsString() {
        return dataTimeZoneAsString;
    }

    /**
     * Time zone of the mirrored data, UTC unless configured otherwise.
     */
    @Override public TimeZone getDataTimeZone() {
        return dataTimeZone;
    }

    /**
     * Configuration of the COPY INTO command for materialization onto data files.
     * This command can differ among database types.
     */
    @Override public CopySupport copyIntoSupport() {
        return copySupport;
    }

    @Override
    public boolean setJdbcTypes() {
        return setJdbcTypes;
    }

    /**
     * Indicates whether mirroring of data happens directly into the database (true) or into data files in cloud storage (false).
     */
    @Override public boolean usesDatabase() {
        // Evaluated as (present && value) || isDatabase. An explicit true forces database mode,
        // but an explicit false cannot override a type that DatabaseType.isDatabase accepts.
        return useDatabase.isPresent() && useDatabase.get() || DatabaseType.isDatabase(getMirrorDbType());
    }

    /**
     * Indicates whether mirroring of data writes into data files in cloud storage (true) or directly into the database (false).
     * @return same as {@link #usesDatabase()} but inversed
     */
    @Override public boolean storesDataToFilesInCloud() {
        return !usesDatabase();
    }

    @Override public boolean captureMetrics() {
        return captureMetrics;
    }

    @Override public boolean logDuration() {
        return logDuration;
    }

    @Override public BatchSizes batchSizes() {
        return batchSizes;
    }

    @Override public boolean useSerializableAccessDelete() {
        return useSerializableAccessDelete;
    }

    @Override public int maxPoolSize() {
        return maxPoolSize;
    }

    /**
     * Configuration as comma separated values.
     * <br>
     * A value of "Snap, Jaws" translates to an immutable set of String with values "Snap" and "Jaws".
     */
    @Override public ImmutableSet<String> retryOn() {
        return retryOn;
    }

    @Override
    public LocalDirectory localDirectory() {
        return localDirectory;
    }
}
