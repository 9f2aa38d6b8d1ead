/*
 * Provides S3 storage settings for a plain S3 mirror, reading bucket, credentials, region and
 * authentication choice from DynamicDatabaseProperties under mirror.s3.s3 at call time. Row limit,
 * compression and the row-count-before-delete flag come from Spring placeholders, and compression
 * becomes true when its property is missing.
 */
package com.lordeTia.mirrordb_impl.db.s3;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.cloudstorage.impl.s3.AwsS3StorageConfig;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.wizard.form.S3AuthenticationChoice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import software.amazon.awssdk.regions.Region;

@SuppressWarnings("unused")
public class S3StorageConfigImpl implements AwsS3StorageConfig {

    @Autowired
    private DynamicDatabaseProperties dynamicDatabaseProperties;

    @Value("${mirror.s3.s3.fileMaxRows}")
    private int fileMaxRows;

    @Value("${mirror.s3.s3.retrieveRowCountBeforeDelete}")
    private boolean retrieveRowCountBeforeDelete;

    @Value("${mirror.cloudStorage.local.useCompression:true}")
    private boolean useCompression;

    /**
     * Used when Spring builds the bean and then injects every field.
     */
    public S3StorageConfigImpl() {
    }

    /**
     * When the object is created directly with new, only the properties store and row limit are
     * set; no placeholders are applied, so retrieveRowCountBeforeDelete and useCompression keep
     * Java's default of false.
     */
    public S3StorageConfigImpl(DynamicDatabaseProperties dynamicDatabaseProperties, int fileMaxRows) {
        this.dynamicDatabaseProperties = dynamicDatabaseProperties;
        this.fileMaxRows = fileMaxRows;
    }

    @Override
    public int getFileMaxRows() {
        return fileMaxRows;
    }

    @Override
    public boolean useCompression() {
        return useCompression;
    }

    @Override
    public String bucketName() {
        return dynamicDatabaseProperties.getProperty("mirror.s3.s3.bucketName");
    }

    @Override
    public S3AuthenticationChoice s3AuthenticationChoice() {
        return S3AuthenticationChoice.valueOf(dynamicDatabaseProperties.getProperty("mirror.s3.s3.authenticationChoice", S3AuthenticationChoice.ACCESS_KEYS.getCode()));
    }

    @Override
    public String accessKey() {
        return dynamicDatabaseProperties.getProperty("mirror.s3.s3.accessKey", "");
    }

    @Override
    public String secretKey() {
        return dynamicDatabaseProperties.getProperty("mirror.s3.s3.secretKey", "");
    }

    /**
     * Region.AWS_GLOBAL's id goes to getNonNullNonEmptyString as the alternative to the stored
     * region.
     */
    @Override
    public String region() {
        return StringUtilsExtension.getNonNullNonEmptyString(dynamicDatabaseProperties.getProperty("mirror.s3.s3.region"), Region.AWS_GLOBAL.id());
    }

    @Override
    public boolean retrieveRowCountBeforeDelete() {
        return retrieveRowCountBeforeDelete;
    }
}
