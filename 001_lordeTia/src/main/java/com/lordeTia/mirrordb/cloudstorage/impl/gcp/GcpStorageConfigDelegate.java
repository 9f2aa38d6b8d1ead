/*
 * Forwards each GCP setting to the injected "gcpStorageConfig" bean, but only while the
 * "mirrorDbContext.dbCode" property names GCP_STORAGE. For any other database type every guarded
 * accessor throws. The property is read again on every call rather than cached. getFileMaxRows is
 * the one accessor that forwards without this check.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.gcp;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.service.LordeTiaException;

import java.io.InputStream;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;

public class GcpStorageConfigDelegate implements GcpStorageConfig {

	@Autowired
	@Qualifier("gcpStorageConfig")
	private GcpStorageConfig gcpStorageConfig;

	@Autowired
	private Environment environment;

	@Override
	public int getFileMaxRows() {
		// Bypasses getImpl, so this value is available under any database type.
		return gcpStorageConfig.getFileMaxRows();
	}

	@Override
	public boolean useCompression() {
		return getImpl().useCompression();
	}

	@Override
	public String projectId() {
		return getImpl().projectId();
	}

	@Override
	public String blobUrl() {
		return getImpl().blobUrl();
	}

	@Override
	public String bucketName() {
		return getImpl().bucketName();
	}

	@Override
	public Optional<Integer> getMaxTries() {
		return getImpl().getMaxTries();
	}

	@Override
	public Optional<Integer> getTryTimeoutInSeconds() {
		return getImpl().getTryTimeoutInSeconds();
	}

	@Override
	public InputStream serviceAccountKey() {
		return getImpl().serviceAccountKey();
	}

	@Override
	public String serviceAccountKeyAsString() {
		return getImpl().serviceAccountKeyAsString();
	}

	@Override
	public boolean failIfInitializationFails() {
		return getImpl().failIfInitializationFails();
	}

	/**
	 * getRequiredProperty throws when the property is absent, so a missing code fails before the
	 * type check.
	 */
	private GcpStorageConfig getImpl() {
		var databaseType = DatabaseType.getByCode(environment.getRequiredProperty("mirrorDbContext.dbCode"));
		if (databaseType == DatabaseType.GCP_STORAGE) {
			return gcpStorageConfig;
		}

		throw new LordeTiaException("No GCP Storage Config available for " +  databaseType);
	}
}
