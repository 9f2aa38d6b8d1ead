/*
 * Supplies fixed default settings with no property lookups: H2 as the database and driver, UTC as
 * the time zone, every flag false, empty retry and copy configuration, and a no-op local
 * directory. Several methods create a new object on each call rather than caching it. Unlike
 * MirrorDbConfigurationImpl, usesDatabase and storesDataToFilesInCloud are not each other's
 * negation here; both are false. getSynapseIndexType is also never null.
 */
package com.lordeTia.mirrordb;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.mirrordb.dialect.SynapseIndexType;
import com.lordeTia.service.mirror.local.LocalDirectory;
import com.lordeTia.service.mirror.local.LocalDirectoryNoop;

import java.util.Optional;
import java.util.TimeZone;

public class MirrorDbConfigurationNoop implements MirrorDbConfiguration {

    @Override
    public StorageAuthenticationDetails getStorageAuthenticationDetails() {
        // A fresh instance is returned on each call.
        return new StorageAuthenticationDetailsNone();
    }

    @Override
    public DatabaseType getMirrorDbType() {
        return DatabaseType.H2;
    }

    @Override
    public String getMirrorDbCode() {
        // Derived from getMirrorDbType, so overriding the type in a subclass also changes the
        // code.
        return getMirrorDbType().getCode();
    }

    @Override
    public DatabaseDriver getDatabaseDriver() {
        return DatabaseDriver.H2;
    }

    /**
     * Empty rather than Optional.of(false), which leaves the unicode decision to the caller.
     */
    @Override public Optional<Boolean> getUseUnicode() {
        return Optional.empty();
    }

    @Override
    public boolean isStoreDateTimeWithLocalTimezone() {
        return false;
    }

    @Override
    public boolean isStoreGlideDurationAsNumber() {
        return false;
    }

    @Override
    public boolean isStoreScheduleDateTimeAsDateTime() {
        return false;
    }

    @Override
    public boolean storeJsonAsJson() {
        return false;
    }

    @Override
    public boolean storeJsonAsJsonb() {
        return false;
    }

    @Override
    public SynapseIndexType getSynapseIndexType() {
        // A fixed non-null value, whereas the property-backed implementation returns null when the
        // property is unset.
        return SynapseIndexType.CLUSTERED_COLUMNSTORE_INDEX;
    }

    @Override
    public boolean quoteIdentifiers() {
        return false;
    }

    @Override
    public boolean sanitizeReservedWords() {
        return false;
    }

    @Override
    public boolean dropTableUsesCascade() {
        return false;
    }

    @Override
    public boolean dropIcebergTableUsesPurge() {
        return false;
    }

    @Override
    public String getDataTimeZoneAsString() {
        // Derived from getDataTimeZone so that the string and the TimeZone stay consistent when a
        // subclass overrides the zone.
        return getDataTimeZone().toZoneId().toString();
    }

    @Override
    public TimeZone getDataTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    @Override
    public CopySupport copyIntoSupport() {
        // No strategy and no capabilities: the command does not support multiple files, does not
        // require existing files and does not support wildcards.
        return new CopySupport(Optional.empty(), false, false, false);
    }

    @Override
    public boolean setJdbcTypes() {
        return false;
    }

    @Override
    public boolean usesDatabase() {
        return false;
    }

    @Override
    public boolean storesDataToFilesInCloud() {
        // False like usesDatabase, so neither database nor cloud-file storage is reported.
        return false;
    }

    @Override
    public boolean logDuration() {
        return false;
    }

    @Override
    public boolean captureMetrics() {
        return false;
    }

    @Override
    public BatchSizes batchSizes() {
        // A new anonymous BatchSizes on each call: 250 rows for write, read and delete batches,
        // and 10000 for table-to-table copies.
        return new BatchSizes() {
            @Override
            public int getBatchSize() {
                return 250;
            }

            @Override
            public int getDbReadBatchSize() {
                return 250;
            }

            @Override
            public int getDbDeleteBatchSize() {
                return 250;
            }

            @Override
            public int getDbCopyFromTableToTableBatchSize() {
                return 10000;
            }
        };
    }

    @Override public boolean useSerializableAccessDelete() {
        return false;
    }

    @Override public int maxPoolSize() {
        // A pool size of one connection.
        return 1;
    }

    @Override
    public ImmutableSet<String> retryOn() {
        return ImmutableSet.of();
    }

    @Override
    public LocalDirectory localDirectory() {
        return new LocalDirectoryNoop();
    }
}
