/*
 * Configures intermediary-file handling for Fabric Warehouse on Azure Storage. It requires the
 * intermediary files cleaner bean, uses internal-style data file naming, pairs Fabric Warehouse
 * with Azure Storage for cleanup, and parses timestamps with a SQL Server datetime2 parser.
 */
package com.lordeTia.mirrordb.impl.fabric_warehouse;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.cloudstorage.impl.CloudStorageCleanerImpl;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStorageConfig;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStoragePath;
import com.lordeTia.mirrordb.impl.CommonConfiguration;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNamingInternal;
import com.lordeTia.mirrordb.utils.DateTime2TimestampParserForSqlServer;
import com.lordeTia.mirrordb.utils.TimestampParser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FabricWarehouseConfiguration extends CommonConfiguration {

    /**
     * The qualifier selects the Fabric-specific Azure storage settings, not the default storage
     * config bean.
     */
    @Autowired
    @Qualifier("fabricWarehouseStorageConfig")
    private AzureStorageConfig azureStorageConfig;

    public FabricWarehouseConfiguration() {
        // The no-argument constructor passes REQUIRED, so the cleaner bean is mandatory for this
        // configuration.
        super(CommonConfiguration.IntermediaryFilesCleanerBean.REQUIRED);
    }

    @Override
    @Bean(name = "embeddedCloudDataFileNaming")
    public CloudDataFileNaming embeddedCloudDataFileNaming() {
        // Uses internal naming rather than folder naming, still resolved against the Fabric
        // storage path.
        return new CloudDataFileNamingInternal(new AzureStoragePath(azureStorageConfig));
    }

    @Override
    protected CloudStorageCleanerImpl.StorageInfo storageInfo() {
        return new CloudStorageCleanerImpl.StorageInfo(DatabaseType.FABRIC_WAREHOUSE, DatabaseType.AZURE_STORAGE);
    }

    @Override
    public TimestampParser timestampParser() {
        // Swaps in a SQL Server datetime2 parser for timestamps written to the warehouse.
        return new DateTime2TimestampParserForSqlServer();
    }

}
