/*
 * Wraps a single MirrorDbInfo so that code which needs only the database info can accept a
 * MirrorDatabaseWrapper. info() returns the value given to the constructor. parquet() returns
 * Optional.empty(). Every other accessor throws UnsupportedOperationException. Construction always
 * succeeds, so a caller that strays past info() fails at the first unsupported call, not when the
 * wrapper is built.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.mirrordb.cloudstorage.CloudStorageConfig;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.config.MirrorDbLimits;
import com.lordeTia.mirrordb.constraint.Constraints;
import com.lordeTia.mirrordb.dialect.Dialect;
import com.lordeTia.mirrordb.impl.StringFieldsTruncationInitializer;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.mirrordb.retry.Retry;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacade;
import com.lordeTia.service.mirror.dialect.data.converter.DataConverter;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinition;
import com.lordeTia.service.mirror.local.LocalDirectory;
import com.lordeTia.service.mirror.migration.impl.FileWriterProvider;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.replication.impl.restore.ResumeDataLakeDatabase;
import com.lordeTia.service.synchronization.schemaUpdate.MirrorDatabaseSpecificChangeDetector;

import java.util.Optional;

import org.springframework.context.ApplicationContext;

/**
 * Wrapper that only exposes the mirror database info; all other accessors are unsupported.
 */
public class MirrorDatabaseInfoOnlyWrapper implements MirrorDatabaseWrapper {

    /**
     * This is the wrapper's only state. It is assigned once and never changed, so every info()
     * call on one instance returns the same reference.
     */
    private final MirrorDbInfo mirrorDbInfo;

    /**
     * The argument is stored without a null check, so passing null yields a wrapper whose info()
     * returns null.
     */
    public MirrorDatabaseInfoOnlyWrapper(MirrorDbInfo mirrorDbInfo) {
        this.mirrorDbInfo = mirrorDbInfo;
    }

    @Override
    public MirrorDbInfo info() {
        // This is the only accessor that returns real data. It hands back the constructor argument
        // itself, not a copy made here.
        return mirrorDbInfo;
    }

    @Override
    public ApplicationContext getApplicationContext() {
        // This accessor and each one after it up to getLocalDirectory throws an
        // UnsupportedOperationException with no message. A stack trace shows which accessor was
        // called, but the exception carries no text. Code that must run against this wrapper has
        // to stay away from all of them.
        throw new UnsupportedOperationException();
    }

    @Override
    public MirrorDatabaseService getMirrorDatabaseService() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MirrorDbConfiguration getMirrorDbConfiguration() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Dialect getDialect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataTypeConverter getDataTypeConverter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataConverter getDataConverter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MirrorDbLimits mirrorDbLimits() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloudStorageConfig getCloudStorageConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloudStorageFacade getCloudStorageFacade() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReplicationConfig getReplicationConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntermediaryFileConfig getIntermediaryFileConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MirrorDatabaseSpecificChangeDetector getMirrorDatabaseSpecificChangeDetector() {
        throw new UnsupportedOperationException();
    }

    @Override
    public TransactionalRunner getTransactionalRunner() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Metrics metrics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public StringFieldsTruncationInitializer getStringFieldsTruncationInitializer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public UnsortableDataTypeDefinition getUnsortableDataTypeDefinition() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Constraints constraints() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MirrorColumnNameSanitizer mirrorColumnNameSanitizer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CurrentDateProvider currentDateProvider() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResumeDataLakeDatabase getResumeDataLakeDatabase() {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileWriterProvider getFileWriterProvider() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Retry retry() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntermediaryFilesCleaners cleaners() {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskExecution taskExecution() {
        throw new UnsupportedOperationException();
    }

    @Override
    public LocalDirectory getLocalDirectory() {
        throw new UnsupportedOperationException();
    }

    /**
     * This is the one accessor besides info() that does not throw.
     */
    @Override
    public Optional<Parquet> parquet() {
        // An empty Optional lets callers that test for Parquet support treat this wrapper as
        // having none and carry on. Throwing here, as the other accessors do, would stop such
        // callers.
        return Optional.empty();
    }
}
