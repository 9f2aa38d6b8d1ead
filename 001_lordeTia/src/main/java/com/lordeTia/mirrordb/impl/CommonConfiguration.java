/*
 * Spring configuration that registers default beans for cloud data file naming, unsortable data
 * types, change detection, timestamp parsing, row mapping and intermediary file cleaning. The
 * cleaner bean depends on the mode given at construction. The public constructor picks
 * NOT_REQUIRED, which yields a no-op cleaner. Subclasses may pass REQUIRED and must then override
 * storageInfo, because the base version throws.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.dao.DynamicTypesAwareColumnMapRowMapper;
import com.lordeTia.dao.SysIdAndDateColumnRowMapper;
import com.lordeTia.mirrordb.cloudstorage.impl.CloudStorageCleanerImpl;
import com.lordeTia.mirrordb.cloudstorage.impl.CloudStorageCleanerNoop;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFilesCleaner;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNamingInternal;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNamingInternal;
import com.lordeTia.mirrordb.utils.PassThroughTimestampParser;
import com.lordeTia.mirrordb.utils.TimestampParser;
import com.lordeTia.service.mirror.dialect.dataType.DefaultMirrorDatabaseSpecificChangeDetector;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinition;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinitionImpl;
import com.lordeTia.service.synchronization.schemaUpdate.MirrorDatabaseSpecificChangeDetector;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommonConfiguration {
    private final IntermediaryFilesCleanerBean intermediaryFilesCleanerEnabled;

    /**
     * This is the constructor Spring uses for the base class. With NOT_REQUIRED, storageInfo is
     * never reached, so no storage details are needed.
     */
    public CommonConfiguration() {
        this(IntermediaryFilesCleanerBean.NOT_REQUIRED);
    }

    /**
     * Lets subclasses choose whether a real cloud storage cleaner is built.
     */
    protected CommonConfiguration(IntermediaryFilesCleanerBean intermediaryFilesCleanerEnabled) {
        this.intermediaryFilesCleanerEnabled = intermediaryFilesCleanerEnabled;
    }

    /**
     * Registered under an explicit bean name, so qualifiers refer to it by that name rather than
     * by method name.
     */
    @Bean(name = "embeddedCloudDataFileNaming")
    public CloudDataFileNaming embeddedCloudDataFileNaming() {
        return new CloudDataFileNamingInternal();
    }

    @Bean(name = "embeddedCloudDataFileResumeNaming")
    public CloudDataFileResumeNaming embeddedCloudDataFileResumeNaming() {
        return new CloudDataFileResumeNamingInternal();
    }

    @Bean
    public UnsortableDataTypeDefinition unsortableDataTypeDefinition() {
        return new UnsortableDataTypeDefinitionImpl();
    }

    @Bean
    public MirrorDatabaseSpecificChangeDetector mirrorDatabaseSpecificChangeDetector() {
        return new DefaultMirrorDatabaseSpecificChangeDetector();
    }

    @Bean
    public TimestampParser timestampParser() {
        return new PassThroughTimestampParser();
    }

    @Bean
    public SysIdAndDateColumnRowMapper sysIdAndDateColumnRowMapper() {
        return new SysIdAndDateColumnRowMapper();
    }

    @Bean
    public DynamicTypesAwareColumnMapRowMapper dynamicTypesAwareColumnMapRowMapper() {
        return new DynamicTypesAwareColumnMapRowMapper();
    }

    /**
     * storageInfo is called only in the REQUIRED branch. With REQUIRED and no override, creating
     * this bean fails with UnsupportedOperationException.
     */
    @Bean
    public IntermediaryFilesCleaner intermediaryFilesCleanerForCloudFiles() {
        return intermediaryFilesCleanerEnabled == IntermediaryFilesCleanerBean.REQUIRED ? new CloudStorageCleanerImpl(storageInfo()) : new CloudStorageCleanerNoop();
    }

    /**
     * Hook for subclasses that request REQUIRED, supplying the storage details passed to
     * CloudStorageCleanerImpl.
     */
    protected CloudStorageCleanerImpl.StorageInfo storageInfo() {
        throw new UnsupportedOperationException("StorageInfo is not available.");
    }

    protected enum IntermediaryFilesCleanerBean {
        REQUIRED, NOT_REQUIRED
    }
}
