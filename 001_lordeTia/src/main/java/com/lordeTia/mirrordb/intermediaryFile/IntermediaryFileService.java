/*
 * Exposes the intermediary file configuration and deletes a given local file.
 */
package com.lordeTia.mirrordb.intermediaryFile;

import java.io.File;

public interface IntermediaryFileService {

    IntermediaryFileConfig getIntermediaryFileConfig();

    boolean delete(File intermediaryFile);
}
