/*
 * Fixes one replica directory from a root and an optional relative part, normalized once in the
 * constructor. Replica names are resolved against its absolute form on every call.
 */
package com.lordeTia.service.mirror.replica;

import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;

public class ReplicaDirectoryImpl implements ReplicaDirectory {

    private final String dirPath;
    private final String relative;

    public ReplicaDirectoryImpl(String rootDir, String relativeDir, DirectoryPathNormalizer directoryPathNormalizer) {
        // The parts are joined with no separator added, and a null or blank relative part leaves
        // only the root.
        String absolutePath = rootDir + ((relativeDir != null && !relativeDir.isBlank())? relativeDir : "");

        this.dirPath = directoryPathNormalizer.normalize(absolutePath);
        this.relative = directoryPathNormalizer.normalizeRelative(relativeDir);
    }

    @Override
    public String getAbsolutePath(String replica) {
        return FileSystemUtils.resolvePath(FileSystemUtils.toAbsolutePath(dirPath), replica);
    }

    @Override
    public File getFile(String replica) {
        return new File(getAbsolutePath(replica));
    }

    @Override
    public String getRelative() {
        return relative;
    }
}
