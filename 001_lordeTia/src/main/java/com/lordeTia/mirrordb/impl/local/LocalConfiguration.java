/*
 * Supplies the intermediary-file beans for mirroring to the local file system. Data file prefixes
 * come from the directories of the injected LocalDirectory, chosen per entity definition type, and
 * a no-op storage path is passed along with them. Resume files use folder-based resume naming.
 */
package com.lordeTia.mirrordb.impl.local;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.impl.CommonConfiguration;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNamingFolders;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNamingFolders;
import com.lordeTia.mirrordb.intermediaryFile.naming.StoragePathNoop;
import com.lordeTia.service.mirror.local.LocalDirectory;

import java.io.File;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * For Snow to local file system mirroring.
 */
@Configuration
public class LocalConfiguration extends CommonConfiguration {

    /**
     * Read when the naming bean is created, so its directories must already be resolved by then.
     */
    @Autowired private LocalDirectory localDirectory;

    @Override
    @Bean(name = "embeddedCloudDataFileNaming")
    public CloudDataFileNaming embeddedCloudDataFileNaming() {
        // Each prefix is a relative directory plus the platform separator; for example, a replica
        // directory of "replica" yields "replica/" on Unix and "replica\" on Windows. Tables and
        // views share the replica prefix, while archives and backups get their own directories.
        // Map.of builds an immutable map, so no further types can be added at runtime.
        return new CloudDataFileNamingFolders(
                Map.of(
                        SnowEntityDefinitionType.TABLE, localDirectory.getReplicaDirectory().getRelative() + File.separator,
                        SnowEntityDefinitionType.VIEW, localDirectory.getReplicaDirectory().getRelative() + File.separator,
                        SnowEntityDefinitionType.ARCHIVE, localDirectory.getArchiveDirectory().getRelative() + File.separator,
                        SnowEntityDefinitionType.BACKUP, localDirectory.getBackupDirectory().getRelative() + File.separator
                )
                , new StoragePathNoop()
        );
    }

    @Override
    @Bean(name = "embeddedCloudDataFileResumeNaming")
    public CloudDataFileResumeNaming embeddedCloudDataFileResumeNaming() {
        // Resume naming needs no local directories, so it is built the same way as in the cloud
        // configurations.
        return new CloudDataFileResumeNamingFolders();
    }

}
