/*
 * S3 settings: bucket, region, an authentication choice with optional static keys, and whether
 * deletes first read each object's row-count metadata.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.s3;

import com.lordeTia.mirrordb.cloudstorage.CloudStorageConfig;
import com.lordeTia.web.wizard.form.S3AuthenticationChoice;

public interface AwsS3StorageConfig extends CloudStorageConfig {

	String bucketName();

	S3AuthenticationChoice s3AuthenticationChoice();

	String accessKey();

	String secretKey();

	String region();

	boolean retrieveRowCountBeforeDelete();
}
