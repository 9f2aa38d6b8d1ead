package com.lordeTia.service.mirror.logger.file;

/**
 * Provides absolute path to log base directory.
 */
public interface AbsoluteLogBaseDirPathProvider {

    /**
     * Returns the log base directory as an absolute path.
     */
    String getAbsolutePath();

}
