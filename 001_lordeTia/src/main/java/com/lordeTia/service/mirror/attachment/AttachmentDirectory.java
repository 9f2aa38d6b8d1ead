/*
 * Strategy contract for directory operations under an attachment root; each implementation claims
 * entity types through supports, and every method takes a path relative to that root.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.service.strategy.GenericStrategy;

import java.io.File;
import java.util.Optional;

public interface AttachmentDirectory extends GenericStrategy {

    String getAbsolutePath(String relativePath);

    File getFile(String relativePath);

    boolean directoryExists(String localPath);

    Long countFilesInDirectory(String localPath);

    void clearDirectory(String localPath);

    Optional<Exception> clearDirectoryExceptionIgnoring(String localPath);

    void removeDirectory(String localDir);
}
