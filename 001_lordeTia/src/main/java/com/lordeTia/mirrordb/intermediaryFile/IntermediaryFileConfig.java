package com.lordeTia.mirrordb.intermediaryFile;

import java.nio.file.Path;

public interface IntermediaryFileConfig {

    /**
     * Returns path that will hold newly created intermediary files.
     */
    Path getTemporaryDir();


    /**
     * Folder that receives copies when keepLocalCopyForDebug() returns true.
     */
    Path getTemporaryDirForDebug();

    boolean isCleanupEnabled();
    boolean keepLocalCopyForDebug();

}
