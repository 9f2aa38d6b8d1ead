/*
 * Resolves paths against one root directory, normalized once when the object is built, and runs
 * existence checks, file counts, cleanup and deletion on them. Every operation turns its relative
 * path into a File through getFile, which builds on getAbsolutePath. Subclasses only decide which
 * entity type they serve.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

public abstract class AbstractAttachmentDirectory implements AttachmentDirectory {

    protected final String dirPath;

    protected AbstractAttachmentDirectory(String dirPath, DirectoryPathNormalizer directoryPathNormalizer) {
        // Normalized once here; every later call reuses the stored form.
        this.dirPath = directoryPathNormalizer.normalize(dirPath);
    }

    @Override
    public String getAbsolutePath(String relativePath) {
        // The root is made absolute before the relative part is resolved against it.
        return FileSystemUtils.resolvePath(FileSystemUtils.toAbsolutePath(dirPath), relativePath);
    }

    @Override
    public File getFile(String relativePath) {
        return new File(getAbsolutePath(relativePath));
    }

    @Override
    public boolean directoryExists(String localPath) {
        File file = getFile(localPath);
        return file.exists() && file.isDirectory();
    }

    @Override
    public Long countFilesInDirectory(String localPath) {
        return FileSystemUtils.countFilesInDirectory(getFile(localPath), true);
    }

    @Override
    public void clearDirectory(String localPath) {
        FileSystemUtils.cleanDirectory(getFile(localPath));
    }

    @Override
    public Optional<Exception> clearDirectoryExceptionIgnoring(String localPath) {
        return FileSystemUtils.cleanDirectoryErrorsIgnoring(getFile(localPath));
    }

    @Override
    public void removeDirectory(String localDir) {
        // Failures, including a missing path, are swallowed; deleteQuietly also removes a
        // non-empty directory recursively.
        FileUtils.deleteQuietly(getFile(localDir));
    }

}
