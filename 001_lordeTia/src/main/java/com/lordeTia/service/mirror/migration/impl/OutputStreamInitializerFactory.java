/*
 * Chooses the output stream setup for an intermediary file: gzip when DatabaseType.useCompression
 * accepts the database type and flag, plain otherwise, both at the file's absolute path.
 * IntermediaryFileFactory uses the same check to choose the GZIP or NONE compression in the file
 * name.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;
import com.lordeTia.service.mirror.migration.OutputStreamInitializer;

public class OutputStreamInitializerFactory {

    public static OutputStreamInitializer create(
            DatabaseType databaseType,
            IntermediaryFile intermediaryFile,
            boolean useCompression
    ) {
        OutputStreamInitializer outputStreamInitializer;
        if (DatabaseType.useCompression(databaseType, useCompression)) {
            outputStreamInitializer = new GzippedFileOutputStreamInitializer(intermediaryFile.getAbsolutePath());
        } else {
            outputStreamInitializer = new FileOutputStreamInitializer(intermediaryFile.getAbsolutePath());
        }
        return outputStreamInitializer;
    }
}
