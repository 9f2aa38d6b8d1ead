/*
 * Spring FactoryBean that produces storage authentication details for the Redshift mirror. Each
 * getObject call reads the injected S3 storage config and wraps its access key and secret key in a
 * new account-key details object.
 */
package com.lordeTia.mirrordb.impl.redshift;

import com.lordeTia.mirrordb.StorageAuthenticationDetails;
import com.lordeTia.mirrordb.StorageAuthenticationDetailsAccountKey;
import com.lordeTia.mirrordb.cloudstorage.impl.s3.AwsS3StorageConfig;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

public class StorageAuthenticationDetailsFactory implements FactoryBean<StorageAuthenticationDetails> {

    @Autowired
    private AwsS3StorageConfig redshiftStorageConfig;

    @Override
    public StorageAuthenticationDetails getObject() throws Exception {
        return new StorageAuthenticationDetailsAccountKey(redshiftStorageConfig.accessKey(), redshiftStorageConfig.secretKey());
    }

    @Override
    public Class<?> getObjectType() {
        return StorageAuthenticationDetails.class;
    }
}
