/*
 * Forwards getFileMaxRows and useCompression to one storage-specific config, chosen on every call
 * from the required property mirrorDbContext.dbCode. The code is mapped to a DatabaseType and
 * matched against a fixed list. Synapse, Fabric Warehouse and Azure Storage each use their own
 * Azure config, Redshift and S3 each use an AWS S3 config, and GCP storage uses the GCP config.
 * Postgres and Local share the local config, and any other type throws LordeTiaException.
 */
package com.lordeTia.mirrordb.cloudstorage.impl;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.cloudstorage.CloudStorageConfig;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStorageConfig;
import com.lordeTia.mirrordb.cloudstorage.impl.gcp.GcpStorageConfig;
import com.lordeTia.mirrordb.cloudstorage.impl.local.LocalStorageConfig;
import com.lordeTia.mirrordb.cloudstorage.impl.s3.AwsS3StorageConfig;
import com.lordeTia.service.LordeTiaException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;

public class CloudStorageConfigImpl implements CloudStorageConfig {

	@Autowired
	@Qualifier("synapseStorageConfig")
	private AzureStorageConfig synapseStorageConfig;

	@Autowired
	@Qualifier("fabricWarehouseStorageConfig")
	private AzureStorageConfig fabricWarehouseStorageConfig;

	@Autowired
	@Qualifier("azureStorageConfig")
	private AzureStorageConfig azureStorageConfig;

	@Autowired
	@Qualifier("gcpStorageConfig")
	private GcpStorageConfig gcpStorageConfig;

	@Autowired
	private AwsS3StorageConfig redshiftStorageConfig;

	@Autowired
	private AwsS3StorageConfig s3StorageConfig;

	@Autowired
	private LocalStorageConfig localStorageConfig;

	@Autowired
	private Environment environment;

	@Override
	public int getFileMaxRows() {
		return getCloudStorageConfig().getFileMaxRows();
	}

	@Override
	public boolean useCompression() {
		return getCloudStorageConfig().useCompression();
	}

	private CloudStorageConfig getCloudStorageConfig() {
		// The property is read on each call, so a missing mirrorDbContext.dbCode makes
		// getRequiredProperty throw at first use rather than at startup.
		DatabaseType databaseType = DatabaseType.getByCode(environment.getRequiredProperty("mirrorDbContext.dbCode"));

		if (databaseType == DatabaseType.SYNAPSE) {
			return synapseStorageConfig;
		} else if (databaseType == DatabaseType.FABRIC_WAREHOUSE) {
			return fabricWarehouseStorageConfig;
		} else if (databaseType == DatabaseType.REDSHIFT) {
			return redshiftStorageConfig;
		} else if (databaseType == DatabaseType.AZURE_STORAGE) {
			return azureStorageConfig;
		} else if (databaseType == DatabaseType.S3) {
			return s3StorageConfig;
		} else if (databaseType == DatabaseType.GCP_STORAGE) {
			return gcpStorageConfig;
		} else if (databaseType == DatabaseType.POSTGRES) {
			return localStorageConfig;
		} else if (databaseType == DatabaseType.LOCAL) {
			return localStorageConfig;
		}

		// Reached by any type that is not in the list above.
		throw new LordeTiaException("Operation not supported on " + databaseType);
	}

}
