/*
 * Answers S3 staging settings for a Redshift mirror: bucket, credentials, region and
 * authentication choice are read from DynamicDatabaseProperties under mirror.redshift.s3 on each
 * call, the row limit is injected once, compression is always on and row counts are never fetched
 * before deletes.
 */
package com.lordeTia.mirrordb_impl.db.redshift;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.cloudstorage.impl.s3.AwsS3StorageConfig;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.wizard.form.S3AuthenticationChoice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import software.amazon.awssdk.regions.Region;

public class RedshiftStorageConfigImpl implements AwsS3StorageConfig {

    @Autowired
    private DynamicDatabaseProperties dynamicDatabaseProperties;

    @Value("${mirror.redshift.s3.fileMaxRows}")
    private int fileMaxRows;

    @Override
    public int getFileMaxRows() {
        return fileMaxRows;
    }

    @Override
    public boolean useCompression() {
        return true;
    }

    @Override
    public String bucketName() {
        return dynamicDatabaseProperties.getProperty("mirror.redshift.s3.bucketName");
    }

    /**
     * Enum.valueOf matches constant names, so the stored value, or ACCESS_KEYS's code when nothing
     * is stored, must equal a constant name or IllegalArgumentException is thrown.
     */
    @Override
    public S3AuthenticationChoice s3AuthenticationChoice() {
        return S3AuthenticationChoice.valueOf(
            dynamicDatabaseProperties.getProperty("mirror.redshift.s3.authenticationChoice", S3AuthenticationChoice.ACCESS_KEYS.getCode()));
    }

    @Override
    public String accessKey() {
        return dynamicDatabaseProperties.getProperty("mirror.redshift.s3.accessKey", "");
    }

    @Override
    public String secretKey() {
        return dynamicDatabaseProperties.getProperty("mirror.redshift.s3.secretKey", "");
    }

    /**
     * Region.AWS_GLOBAL's id is handed to getNonNullNonEmptyString as the alternative to the
     * stored region value.
     */
    @Override
    public String region() {
        return StringUtilsExtension.getNonNullNonEmptyString(dynamicDatabaseProperties.getProperty("mirror.redshift.s3.region"),
            Region.AWS_GLOBAL.id());
    }

    @Override
    public boolean retrieveRowCountBeforeDelete() {
        return false;
    }
}
