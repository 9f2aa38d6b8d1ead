/*
 * Supplies the Google Cloud Storage variants of the intermediary-file beans, both folder-based and
 * built without any storage path or prefix map.
 */
package com.lordeTia.mirrordb.impl.gcp_storage;

import com.lordeTia.mirrordb.impl.CommonConfiguration;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNamingFolders;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNamingFolders;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GcpStorageConfiguration extends CommonConfiguration {

    @Override
    @Bean(name = "embeddedCloudDataFileNaming")
    public CloudDataFileNaming embeddedCloudDataFileNaming() {
        // The no-argument constructor is used here, unlike the Azure variant, which passes a
        // storage path.
        return new CloudDataFileNamingFolders();
    }

    @Override
    @Bean(name = "embeddedCloudDataFileResumeNaming")
    public CloudDataFileResumeNaming embeddedCloudDataFileResumeNaming() {
        // Resume files use the same folder-based resume naming as the Azure and local
        // configurations.
        return new CloudDataFileResumeNamingFolders();
    }

}
