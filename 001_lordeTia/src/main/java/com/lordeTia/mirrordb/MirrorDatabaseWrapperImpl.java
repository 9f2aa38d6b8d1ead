/*
 * Bundles everything that serves one mirror database endpoint into one object, and its getters
 * return those pieces unchanged. The constructor receives all collaborators as arguments; the
 * Qualifier and Autowired annotations show they are injected by Spring. Most arguments are stored
 * as they come, but three values are built here: the optional Parquet becomes an Optional, three
 * metric sources are merged into one Metrics object, and the data-processing executor is combined
 * with its monitors and helpers into one TaskExecution. Every field is final and set once in the
 * constructor. Callers reach this object through the MirrorDatabaseWrapper interface, which
 * MirrorDatabases implementations look up by id.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.mirrordb.cloudstorage.CloudStorageConfig;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.config.MirrorDbLimits;
import com.lordeTia.mirrordb.constraint.Constraints;
import com.lordeTia.mirrordb.dialect.Dialect;
import com.lordeTia.mirrordb.impl.StringFieldsTruncationInitializer;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetricsProvider;
import com.lordeTia.mirrordb.metrics.PerIdMirrorDaoMetrics;
import com.lordeTia.mirrordb.monitoring.DbPoolMonitor;
import com.lordeTia.mirrordb.retry.Retry;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacade;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.dialect.data.converter.DataConverter;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinition;
import com.lordeTia.service.mirror.local.LocalDirectory;
import com.lordeTia.service.mirror.migration.impl.FileWriterProvider;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.replication.async.LordeTiaThreadPoolTaskExecutor;
import com.lordeTia.service.mirror.replication.async.impl.PerDbExecutorInterceptor;
import com.lordeTia.service.mirror.replication.async.monitoring.TaskDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadsMonitor;
import com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching.NonMatchingRecordsDataProcessingThreadSupport;
import com.lordeTia.service.mirror.replication.impl.restore.ResumeDataLakeDatabase;
import com.lordeTia.service.mirror.taskWrapper.DpThreadExecutorQueueManagingWrapper;
import com.lordeTia.service.mirror.taskWrapper.MirrorTaskWrapper;
import com.lordeTia.service.synchronization.schemaUpdate.MirrorDatabaseSpecificChangeDetector;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

public class MirrorDatabaseWrapperImpl implements MirrorDatabaseWrapper {

    /**
     * Identity of this endpoint (id, database type, endpoint type, default flag).
     * MirrorDatabasesImpl and MirrorDatabasesStatic read it to choose primary endpoints.
     */
    private final MirrorDbInfo mirrorDbInfo;
    /**
     * Context owned by this endpoint. MirrorDatabasesImpl.destroy closes it at shutdown when it is
     * an AbstractApplicationContext.
     */
    private final ApplicationContext applicationContext;
    private final MirrorDatabaseService mirrorDatabaseService;
    private final MirrorDbConfiguration mirrorDbConfiguration;
    private final Dialect dialect;
    private final DataTypeConverter dataTypeConverter;
    private final DataConverter dataConverter;
    private final MirrorDbLimits mirrorDbLimits;
    private final CloudStorageConfig cloudStorageConfig;
    private final CloudStorageFacade cloudStorageFacade;
    private final ReplicationConfig replicationConfig;
    private final IntermediaryFileConfig intermediaryFileConfig;
    private final MirrorDatabaseSpecificChangeDetector mirrorDatabaseSpecificChangeDetector;
    private final TransactionalRunner transactionalRunner;
    /**
     * Not injected directly: the constructor builds it from three metric arguments.
     */
    private final Metrics metrics;
    private final StringFieldsTruncationInitializer stringFieldsTruncationInitializer;
    private final UnsortableDataTypeDefinition unsortableDataTypeDefinition;
    private final Constraints constraints;
    private final MirrorColumnNameSanitizer mirrorColumnNameSanitizer;
    private final CurrentDateProvider currentDateProvider;
    private final ResumeDataLakeDatabase resumeDataLakeDatabase;
    private final FileWriterProvider fileWriterProvider;
    private final Retry retry;
    private final IntermediaryFilesCleaners cleaners;
    /**
     * Not injected directly: the constructor builds it from the executor and monitoring arguments.
     * Every call to taskExecution() gets this one instance.
     */
    private final TaskExecution taskExecution;
    private final LocalDirectory localDirectory;
    /**
     * Empty when no Parquet bean exists, because that constructor argument is not required and
     * then arrives as null.
     */
    private final Optional<Parquet> parquet;

    /**
     * The mirrorDatabaseService and mirrorDaoMetrics arguments are chosen by qualifier name, so
     * another bean of the same type in the context does not conflict. The parquet argument may be
     * null because it is marked not required.
     */
    public MirrorDatabaseWrapperImpl(
            ApplicationContext applicationContext,
            DynamicDatabaseProperties dynamicDatabaseProperties,
            @Qualifier("mirrorDatabaseService") MirrorDatabaseService mirrorDatabaseService,
            MirrorDbConfiguration mirrorDbConfiguration,
            Dialect dialect,
            DataTypeConverter dataTypeConverter,
            DataConverter dataConverter,
            MirrorDbLimits mirrorDbLimits,
            CloudStorageConfig cloudStorageConfig,
            CloudStorageFacade cloudStorageFacade,
            ReplicationConfig replicationConfig,
            IntermediaryFileConfig intermediaryFileConfig,
            MirrorDatabaseSpecificChangeDetector mirrorDatabaseSpecificChangeDetector,
            TransactionalRunner transactionalRunner,
            MirrorDaoMetricsProvider mirrorDaoMetricsProvider,
            PerIdMirrorDaoMetrics perIdMirrorDaoMetrics,
            @Qualifier("mirrorDaoMetrics") MirrorDaoMetrics mirrorDaoMetrics,
            DbPoolMonitor dbPoolMonitor,
            StringFieldsTruncationInitializer stringFieldsTruncationInitializer,
            UnsortableDataTypeDefinition unsortableDataTypeDefinition,
            Constraints constraints,
            MirrorColumnNameSanitizer mirrorColumnNameSanitizer,
            CurrentDateProvider currentDateProvider,
            ResumeDataLakeDatabase resumeDataLakeDatabase,
            MirrorDbInfo mirrorDbInfo,
            FileWriterProvider fileWriterProvider,
            Retry retry,
            IntermediaryFilesCleaners cleaners,
            LordeTiaThreadPoolTaskExecutor dpExecutor,
            PerDbExecutorInterceptor perDbExecutorInterceptor,
            NonMatchingRecordsDataProcessingThreadSupport nonMatchingRecordsDataProcessingThreadSupport,
            ThreadsMonitor dataProcessingThreadsMonitor,
            ThreadDetailsHolder dataProcessingThreadDetailsHolder,
            TaskDetailsHolder dpTaskDetailsHolder,
            TaskLogger taskLogger,
            LocalDirectory localDirectory,
            @Autowired(required = false) Parquet parquet
    ) {
        this.applicationContext = applicationContext;
        this.mirrorDatabaseService = mirrorDatabaseService;
        this.mirrorDbConfiguration = mirrorDbConfiguration;
        this.dialect = dialect;
        this.dataTypeConverter = dataTypeConverter;
        this.dataConverter = dataConverter;
        this.mirrorDbLimits = mirrorDbLimits;
        this.cloudStorageConfig = cloudStorageConfig;
        this.cloudStorageFacade = cloudStorageFacade;
        this.replicationConfig = replicationConfig;
        this.intermediaryFileConfig = intermediaryFileConfig;
        this.mirrorDatabaseSpecificChangeDetector = mirrorDatabaseSpecificChangeDetector;
        this.transactionalRunner = transactionalRunner;
        // Optional.ofNullable turns a missing bean into Optional.empty(), so parquet() never has
        // to hand callers a null.
        this.parquet = Optional.ofNullable(parquet);
        // Combines the metrics provider, the per-id metrics and the qualified mirrorDaoMetrics
        // bean into the single object returned by metrics().
        metrics = new Metrics(mirrorDaoMetricsProvider, perIdMirrorDaoMetrics, mirrorDaoMetrics);
        this.stringFieldsTruncationInitializer = stringFieldsTruncationInitializer;
        this.unsortableDataTypeDefinition = unsortableDataTypeDefinition;
        this.constraints = constraints;
        this.mirrorColumnNameSanitizer = mirrorColumnNameSanitizer;
        this.currentDateProvider = currentDateProvider;
        this.resumeDataLakeDatabase = resumeDataLakeDatabase;
        this.mirrorDbInfo = mirrorDbInfo;
        this.fileWriterProvider = fileWriterProvider;
        this.retry = retry;
        this.cleaners = cleaners;
        this.localDirectory = localDirectory;

        // Wraps the dp executor together with the task logger. The same dpExecutor is also passed
        // unwrapped to TaskExecution below, so TaskExecution holds the executor both on its own
        // and inside this wrapper.
        MirrorTaskWrapper dpThreadExecutorQueueManagingWrapper = new DpThreadExecutorQueueManagingWrapper(dpExecutor, taskLogger);

        // Groups eight execution-related arguments into one object: the executor, pool monitor,
        // per-database interceptor, the wrapper built above, thread monitor, thread and task
        // detail holders, and non-matching-records support. None of them is stored as a separate
        // field.
        taskExecution = new TaskExecution(
                dpExecutor,
                dbPoolMonitor,
                perDbExecutorInterceptor,
                dpThreadExecutorQueueManagingWrapper,
                dataProcessingThreadsMonitor,
                dataProcessingThreadDetailsHolder,
                dpTaskDetailsHolder,
                nonMatchingRecordsDataProcessingThreadSupport
        );
    }

    /**
     * Returns the same context that MirrorDatabasesImpl.destroy closes at shutdown.
     */
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Returns the bean selected by the mirrorDatabaseService qualifier.
     */
    public MirrorDatabaseService getMirrorDatabaseService() {
        return mirrorDatabaseService;
    }

    public MirrorDbConfiguration getMirrorDbConfiguration() {
        return mirrorDbConfiguration;
    }

    public Dialect getDialect() {
        return dialect;
    }

    public DataTypeConverter getDataTypeConverter() {
        return dataTypeConverter;
    }

    public DataConverter getDataConverter() {
        return dataConverter;
    }

    /**
     * Named without a get prefix, like metrics(), constraints() and the interface overrides
     * further down.
     */
    public MirrorDbLimits mirrorDbLimits() {
        return mirrorDbLimits;
    }

    public CloudStorageConfig getCloudStorageConfig() {
        return cloudStorageConfig;
    }

    public CloudStorageFacade getCloudStorageFacade() {
        return cloudStorageFacade;
    }

    public ReplicationConfig getReplicationConfig() {
        return replicationConfig;
    }

    public IntermediaryFileConfig getIntermediaryFileConfig() {
        return intermediaryFileConfig;
    }

    public MirrorDatabaseSpecificChangeDetector getMirrorDatabaseSpecificChangeDetector() {
        return mirrorDatabaseSpecificChangeDetector;
    }

    public TransactionalRunner getTransactionalRunner() {
        return transactionalRunner;
    }

    /**
     * Returns the Metrics instance built once in the constructor.
     */
    public Metrics metrics() {
        return metrics;
    }

    public StringFieldsTruncationInitializer getStringFieldsTruncationInitializer() {
        return stringFieldsTruncationInitializer;
    }

    public UnsortableDataTypeDefinition getUnsortableDataTypeDefinition() {
        return unsortableDataTypeDefinition;
    }

    public Constraints constraints() {
        return constraints;
    }

    public MirrorColumnNameSanitizer mirrorColumnNameSanitizer() {
        return mirrorColumnNameSanitizer;
    }

    @Override
    public CurrentDateProvider currentDateProvider() {
        return currentDateProvider;
    }

    public ResumeDataLakeDatabase getResumeDataLakeDatabase() {
        return resumeDataLakeDatabase;
    }

    public FileWriterProvider getFileWriterProvider() {
        return fileWriterProvider;
    }

    @Override
    public Retry retry() {
        return retry;
    }

    @Override
    public IntermediaryFilesCleaners cleaners() {
        return cleaners;
    }

    @Override
    public TaskExecution taskExecution() {
        // Returns the TaskExecution built once in the constructor. Because it is shared, every
        // caller works with the same executor and monitors.
        return taskExecution;
    }

    @Override
    public MirrorDbInfo info() {
        // MirrorDatabases implementations call this when they filter by endpoint type, pick the
        // default or primary endpoint, or match ids.
        return mirrorDbInfo;
    }

    @Override
    public LocalDirectory getLocalDirectory() {
        return localDirectory;
    }

    @Override
    public Optional<Parquet> parquet() {
        // Empty when the optional Parquet bean was not injected.
        return parquet;
    }

}
