/*
 * Spring configuration for an S3 mirror target. It overrides the base configuration's two embedded
 * cloud file naming beans with folder-based variants: one for regular data file names and one for
 * resume file names.
 */
package com.lordeTia.mirrordb.impl.s3;

import com.lordeTia.mirrordb.impl.CommonConfiguration;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNamingFolders;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNamingFolders;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class S3Configuration extends CommonConfiguration {

    /**
     * The bean name is set explicitly, so a lookup of embeddedCloudDataFileNaming by name gets
     * this folder-based instance.
     */
    @Override
    @Bean(name = "embeddedCloudDataFileNaming")
    public CloudDataFileNaming embeddedCloudDataFileNaming() {
        return new CloudDataFileNamingFolders();
    }

    @Override
    @Bean(name = "embeddedCloudDataFileResumeNaming")
    public CloudDataFileResumeNaming embeddedCloudDataFileResumeNaming() {
        return new CloudDataFileResumeNamingFolders();
    }
}
