/*
 * Creates IntermediaryFileName instances and finds a file's sync from the leading number in its
 * name. Both lookups use only the bare file name, so directories in a File's path play no part.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import java.io.File;
import java.util.Optional;

/**
 * Files might look like:
 * 67_821_data_1.csv
 * 67_821_data_1.parquet
 * 67_1000_data_s1_2.parquet.gzip
 *
 * Where syntax is:
 * <syncId>_<logId>_<type>[_s<shard>]_<threadNumber>.<format>[.<compression>]
 */
public class IntermediaryFileNamingInternal implements IntermediaryFileNaming {

    @Override
    public IntermediaryFileName getName(Long syncId,
                                        Long logId,
                                        int threadNumber,
                                        Format format,
                                        Compression compression,
                                        Type type,
                                        Optional<String> sourceShard) {
        return new IntermediaryFileName(syncId, logId, threadNumber, format, compression, type, sourceShard);
    }

    @Override
    public Optional<Long> getSyncId(String fileName) {
        if (fileName == null) {
            return Optional.empty();
        }
        // "67_821_data_1.csv" gives 67. A name with no underscore or a non-numeric start gives
        // empty.
        int underscoreIdx = fileName.indexOf('_');
        if (underscoreIdx == -1) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.valueOf(fileName.substring(0, underscoreIdx)));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Long> getSyncId(File file) {
        if (file == null) {
            return Optional.empty();
        }
        return getSyncId(file.getName());
    }

    @Override
    public boolean belongsToSync(File file, Long syncId) {
        return file != null && belongsToSync(file.getName(), syncId);
    }

    private boolean belongsToSync(String name, Long syncId) {
        // Tests for the id followed by an underscore, so sync 6 does not claim "67_" files. The
        // rest of the name is not checked.
        return name != null && name.startsWith(syncId + "_");
    }
}
