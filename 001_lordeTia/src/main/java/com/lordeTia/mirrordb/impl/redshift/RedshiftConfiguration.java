/*
 * Spring configuration for a Redshift mirror database that passes REQUIRED to the common base
 * constructor and overrides the storage info given to the cloud storage cleaner, pairing Redshift
 * with S3.
 */
package com.lordeTia.mirrordb.impl.redshift;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.cloudstorage.impl.CloudStorageCleanerImpl;
import com.lordeTia.mirrordb.impl.CommonConfiguration;

import org.springframework.context.annotation.Configuration;

@Configuration
public class RedshiftConfiguration extends CommonConfiguration {

    public RedshiftConfiguration() {
        super(IntermediaryFilesCleanerBean.REQUIRED);
    }

    @Override
    protected CloudStorageCleanerImpl.StorageInfo storageInfo() {
        return new CloudStorageCleanerImpl.StorageInfo(DatabaseType.REDSHIFT, DatabaseType.S3);
    }
}
