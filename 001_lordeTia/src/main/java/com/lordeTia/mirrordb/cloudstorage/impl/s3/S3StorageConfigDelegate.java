/*
 * Presents one AwsS3StorageConfig that forwards every getter to either the Redshift config bean or
 * the S3 config bean, chosen by the mirrorDbContext.dbCode environment property. The choice is
 * made again on each call, and nothing is cached here.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.s3;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.web.wizard.form.S3AuthenticationChoice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;

public class S3StorageConfigDelegate implements AwsS3StorageConfig {

	@Autowired
	@Qualifier("redshiftStorageConfig")
	private AwsS3StorageConfig redshiftStorageConfig;

	@Autowired
	@Qualifier("s3StorageConfig")
	private AwsS3StorageConfig s3StorageConfig;

	@Autowired
	private Environment environment;

	/**
	 * getRequiredProperty throws when the property is absent, and any database type other than
	 * REDSHIFT or S3 raises LordeTiaException, so every getter fails for those types.
	 */
	private AwsS3StorageConfig getImpl() {
		final DatabaseType databaseType = DatabaseType.getByCode(environment.getRequiredProperty("mirrorDbContext.dbCode"));
		if (databaseType == DatabaseType.REDSHIFT) {
			return redshiftStorageConfig;
		} else if (databaseType == DatabaseType.S3) {
			return s3StorageConfig;
		}
		throw new LordeTiaException("No S3 Config available for " + databaseType);
	}

	@Override
	public int getFileMaxRows() {
		return getImpl().getFileMaxRows();
	}

	@Override
	public boolean useCompression() {
		return getImpl().useCompression();
	}

	@Override
	public String bucketName() {
		return getImpl().bucketName();
	}

	@Override
	public S3AuthenticationChoice s3AuthenticationChoice() {
		return getImpl().s3AuthenticationChoice();
	}

	@Override
	public String accessKey() {
		return getImpl().accessKey();
	}

	@Override
	public String secretKey() {
		return getImpl().secretKey();
	}

	@Override
	public String region() {
		return getImpl().region();
	}

	@Override
	public boolean retrieveRowCountBeforeDelete() {
		return getImpl().retrieveRowCountBeforeDelete();
	}
}
