/*
 * Contract for resolving relative paths and files inside one archive directory.
 */
package com.lordeTia.service.mirror.archive;

import java.io.File;

public interface ArchiveDirectory {

    String getAbsolutePath(String relative);

    File getFile(String relative);

    String getRelative();
}
