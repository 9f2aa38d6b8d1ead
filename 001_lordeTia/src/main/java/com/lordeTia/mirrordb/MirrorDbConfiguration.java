/*
 * Read-only settings for the mirror database: its type and driver, how identifiers and date,
 * duration and JSON values are stored, the data time zone, COPY INTO support, batch and pool
 * sizes, retry markers and a local directory. MirrorDbConfigurationImpl builds its answers from
 * environment and property sources. MirrorDbConfigurationNoop returns fixed defaults. Callers
 * depend only on this interface, so either one can be supplied without changing the code that
 * reads the settings.
 */
package com.lordeTia.mirrordb;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.mirrordb.dialect.SynapseIndexType;
import com.lordeTia.service.mirror.local.LocalDirectory;

import java.util.Optional;
import java.util.TimeZone;

public interface MirrorDbConfiguration {

    StorageAuthenticationDetails getStorageAuthenticationDetails();

    DatabaseType getMirrorDbType();

    String getMirrorDbCode();

    DatabaseDriver getDatabaseDriver();

    Optional<Boolean> getUseUnicode();

    boolean isStoreDateTimeWithLocalTimezone();

    boolean isStoreGlideDurationAsNumber();

    boolean isStoreScheduleDateTimeAsDateTime();

    boolean storeJsonAsJson();

    boolean storeJsonAsJsonb();

    SynapseIndexType getSynapseIndexType();

    boolean quoteIdentifiers();

    boolean sanitizeReservedWords();

    boolean dropTableUsesCascade();

    boolean dropIcebergTableUsesPurge();

    String getDataTimeZoneAsString();

    TimeZone getDataTimeZone();

    CopySupport copyIntoSupport();

    boolean setJdbcTypes();

    boolean usesDatabase();

    boolean storesDataToFilesInCloud();

    boolean logDuration();

    boolean captureMetrics();

    BatchSizes batchSizes();

    boolean useSerializableAccessDelete();

    int maxPoolSize();

    ImmutableSet<String> retryOn();

    LocalDirectory localDirectory();
}
