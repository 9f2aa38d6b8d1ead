/*
 * Builds an archive directory from a root path plus an optional relative part, normalizing both
 * once in the constructor. Later lookups resolve a caller's relative path against the absolute
 * form of that stored directory path.
 */
package com.lordeTia.service.mirror.archive;

import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;

public class ArchiveDirectoryImpl implements ArchiveDirectory {

    private final String dirPath;
    private final String relative;

    public ArchiveDirectoryImpl(String rootDir, String relativeDir, DirectoryPathNormalizer directoryPathNormalizer) {
        // A null or blank relativeDir adds nothing, so the root alone is normalized. The two parts
        // are joined directly, with no separator inserted between them.
        String absolutePath = rootDir + ((relativeDir != null && !relativeDir.isBlank()) ? relativeDir : "");
        this.dirPath = directoryPathNormalizer.normalize(absolutePath);
        this.relative = directoryPathNormalizer.normalizeRelative(relativeDir);
    }

    @Override
    public String getAbsolutePath(String relative) {
        // The absolute form is recomputed from dirPath on every call rather than stored.
        String absolute = FileSystemUtils.toAbsolutePath(dirPath);
        return FileSystemUtils.resolvePath(absolute, relative);
    }

    @Override
    public File getFile(String relative) {
        return new File(getAbsolutePath(relative));
    }

    @Override
    public String getRelative() {
        return relative;
    }

}
