/*
 * Supplies the Azure Storage variants of the intermediary-file beans by overriding hooks of
 * CommonConfiguration: folder-style naming for data files and resume files, plus the database and
 * storage pairing used for cleanup.
 */
package com.lordeTia.mirrordb.impl.azure_storage;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.cloudstorage.impl.CloudStorageCleanerImpl;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStorageConfig;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStoragePath;
import com.lordeTia.mirrordb.impl.CommonConfiguration;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNamingFolders;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNamingFolders;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AzureStorageConfiguration extends CommonConfiguration {

    /**
     * Field-injected, so it is read only when the bean methods run, not during construction.
     */
    @Autowired private AzureStorageConfig azureStorageConfig;

    @Override
    @Bean(name = "embeddedCloudDataFileNaming")
    public CloudDataFileNaming embeddedCloudDataFileNaming() {
        // Data file names get folder prefixes resolved against a storage path built from the
        // injected Azure settings.
        return new CloudDataFileNamingFolders(new AzureStoragePath(azureStorageConfig));
    }

    @Override
    @Bean(name = "embeddedCloudDataFileResumeNaming")
    public CloudDataFileResumeNaming embeddedCloudDataFileResumeNaming() {
        return new CloudDataFileResumeNamingFolders();
    }

    @Override
    protected CloudStorageCleanerImpl.StorageInfo storageInfo() {
        // Pairs Synapse as the database with Azure Storage as the storage type for the cleaner.
        return new CloudStorageCleanerImpl.StorageInfo(DatabaseType.SYNAPSE, DatabaseType.AZURE_STORAGE);
    }

}
