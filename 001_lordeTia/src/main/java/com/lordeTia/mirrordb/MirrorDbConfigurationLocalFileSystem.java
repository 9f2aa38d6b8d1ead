/*
 * Behaves like MirrorDbConfigurationNoop in every setting except localDirectory. That method
 * returns a real local directory, built once from dynamic database properties and the path
 * normaliser.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.service.mirror.local.LocalDirectory;
import com.lordeTia.service.mirror.local.LocalDirectoryImpl;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;

/**
 * Every method except localDirectory is inherited from the fixed defaults.
 */
public class MirrorDbConfigurationLocalFileSystem extends MirrorDbConfigurationNoop {

    private final LocalDirectory localDirectory;

    public MirrorDbConfigurationLocalFileSystem(
        DynamicDatabaseProperties dynamicDatabaseProperties,
        DirectoryPathNormalizer directoryPathNormalizer
    ) {
        this.localDirectory = new LocalDirectoryImpl(dynamicDatabaseProperties, directoryPathNormalizer);
    }

    @Override public LocalDirectory localDirectory() {
        return localDirectory;
    }
}
