/*
 * Gathers what one mirror database setup needs behind accessor methods: the MirrorDatabaseService,
 * configuration, dialect, type and data converters, cloud storage, retry, metrics, task execution,
 * local directory and more. Related parts are grouped into nested records for metrics, task
 * execution, Parquet support and intermediary file cleaners. Parquet support is optional. The
 * static getDataConverter picks between a no-op converter, the Parquet converter and the wrapper's
 * default converter based on the data format.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.mirrordb.cloudstorage.CloudStorageConfig;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.config.MirrorDbLimits;
import com.lordeTia.mirrordb.constraint.Constraints;
import com.lordeTia.mirrordb.dialect.Dialect;
import com.lordeTia.mirrordb.impl.StringFieldsTruncationInitializer;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFilesCleaner;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetricsProvider;
import com.lordeTia.mirrordb.metrics.PerIdMirrorDaoMetrics;
import com.lordeTia.mirrordb.monitoring.DbPoolMonitor;
import com.lordeTia.mirrordb.retry.Retry;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacade;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.dialect.data.converter.DataConverter;
import com.lordeTia.service.mirror.dialect.data.converter.NoOpDataConverter;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinition;
import com.lordeTia.service.mirror.local.LocalDirectory;
import com.lordeTia.service.mirror.migration.impl.FileWriterProvider;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.replication.async.PerSyncExecutorInterceptor;
import com.lordeTia.service.mirror.replication.async.monitoring.TaskDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadsMonitor;
import com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching.NonMatchingRecordsDataProcessingThreadSupport;
import com.lordeTia.service.mirror.replication.impl.restore.ResumeDataLakeDatabase;
import com.lordeTia.service.mirror.taskWrapper.MirrorTaskWrapper;
import com.lordeTia.service.synchronization.schemaUpdate.MirrorDatabaseSpecificChangeDetector;

import java.util.Optional;
import java.util.concurrent.Executor;

import org.springframework.context.ApplicationContext;

public interface MirrorDatabaseWrapper {

    ApplicationContext getApplicationContext();

    MirrorDatabaseService getMirrorDatabaseService();

    MirrorDbConfiguration getMirrorDbConfiguration();

    Dialect getDialect();

    DataTypeConverter getDataTypeConverter();

    DataConverter getDataConverter();

    MirrorDbLimits mirrorDbLimits();

    CloudStorageConfig getCloudStorageConfig();

    CloudStorageFacade getCloudStorageFacade();

    ReplicationConfig getReplicationConfig();

    IntermediaryFileConfig getIntermediaryFileConfig();

    MirrorDatabaseSpecificChangeDetector getMirrorDatabaseSpecificChangeDetector();

    TransactionalRunner getTransactionalRunner();

    Metrics metrics();

    StringFieldsTruncationInitializer getStringFieldsTruncationInitializer();

    UnsortableDataTypeDefinition getUnsortableDataTypeDefinition();

    Constraints constraints();

    MirrorColumnNameSanitizer mirrorColumnNameSanitizer();

    CurrentDateProvider currentDateProvider();

    ResumeDataLakeDatabase getResumeDataLakeDatabase();

    FileWriterProvider getFileWriterProvider();

    Retry retry();

    IntermediaryFilesCleaners cleaners();

    TaskExecution taskExecution();

    MirrorDbInfo info();

    LocalDirectory getLocalDirectory();

    /**
     * Empty when no Parquet pair is set up; the static getDataConverter then fails for
     * PARQUET_FILES, while other formats still work.
     */
    Optional<Parquet> parquet();

    /**
     * Picks the data converter for one data format. A null wrapper yields a NoOpDataConverter
     * whatever the format, because that check comes first. PARQUET_FILES requires parquet() to be
     * present, or the call fails with LordeTiaException. Any other format uses the wrapper's own
     * converter.
     */
    static DataConverter getDataConverter(MirrorDatabaseWrapper mirrorDatabaseWrapper, DataFormat dataFormat) {
        if (mirrorDatabaseWrapper == null) {
            // A new NoOpDataConverter is built on each call; the data format is never read on this
            // path.
            return new NoOpDataConverter();
        } else if (dataFormat == DataFormat.PARQUET_FILES) {
            // Optional.map gives an empty result when the mapper returns null, so a present
            // Parquet whose dataConverter is null also ends in this exception.
            return mirrorDatabaseWrapper.parquet().map(Parquet::dataConverter)
                .orElseThrow(() -> new LordeTiaException("Failed to find Parquet implementation."));
        }

        // The no-argument instance getDataConverter, not this static method; it serves every
        // format other than PARQUET_FILES, even when parquet() is present.
        return mirrorDatabaseWrapper.getDataConverter();
    }

    /**
     * Groups the metrics provider, the per-id metrics and the general DAO metrics, returned
     * together by metrics().
     */
    record Metrics(
        MirrorDaoMetricsProvider mirrorDaoMetricsProvider,
        PerIdMirrorDaoMetrics perIdMirrorDaoMetrics,
        MirrorDaoMetrics mirrorDaoMetrics) {

    }

    /**
     * Groups the executor with the monitors, interceptor, wrapper and detail holders used around
     * it, returned together by taskExecution().
     */
    record TaskExecution(
        Executor executor,
        DbPoolMonitor poolMonitor,
        PerSyncExecutorInterceptor perDbExecutorInterceptor,
        MirrorTaskWrapper dpThreadExecutorQueueManagingWrapper,
        ThreadsMonitor threadsMonitor,
        ThreadDetailsHolder threadDetailsHolder,
        TaskDetailsHolder dpTaskDetailsHolder,
        NonMatchingRecordsDataProcessingThreadSupport nonMatchingRecordsDataProcessingThreadSupport) {

    }

    /**
     * A converter pair used only for PARQUET_FILES, kept apart from the wrapper's own
     * getDataTypeConverter and getDataConverter.
     */
    record Parquet(
        DataTypeConverter dataTypeConverter,
        DataConverter dataConverter) {

    }

    /**
     * One cleaner for local intermediary files and one for cloud ones, returned together by
     * cleaners().
     */
    record IntermediaryFilesCleaners(
        IntermediaryFilesCleaner local,
        IntermediaryFilesCleaner cloud) {

    }
}
