/*
 * Gives access to one file and a request to compress it.
 */
package com.lordeTia.service.mirror.migration;

import java.io.File;

public interface MigrationToSingleFile {

    File getFile();

    void compress();
}
