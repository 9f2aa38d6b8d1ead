/*
 * Fixed intermediary file configuration. One path serves as both the temporary and the debug
 * directory, cleanup follows the constructor flag, and the debug copy is always off, so
 * IntermediaryFileServiceImpl.delete never copies a file before deleting it.
 */
package com.lordeTia.mirrordb.intermediaryFile;

import java.nio.file.Path;

public class StaticIntermediaryFileConfig implements IntermediaryFileConfig {

    private final Path path;
    private final boolean enabled;

    public StaticIntermediaryFileConfig(Path path, boolean enabled) {
        this.path = path;
        this.enabled = enabled;
    }

    @Override
    public Path getTemporaryDir() {
        return path;
    }

    @Override
    public Path getTemporaryDirForDebug() {
        return path;
    }

    @Override
    public boolean isCleanupEnabled() {
        return enabled;
    }

    @Override
    public boolean keepLocalCopyForDebug() {
        return false;
    }
}
