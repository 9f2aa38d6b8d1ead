/*
 * Builds the intermediary files for one mirror job. It decides how many files to create from the
 * job's expected upsert total, the per-file row limit and the thread count, then names each file
 * and places it in the configured temporary directory. The GZIP or NONE compression in each name
 * comes from the same DatabaseType.useCompression check that OutputStreamInitializerFactory uses
 * to choose a gzip or plain stream. So a file's name and its contents agree when both get the same
 * database type and flag.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileInternal;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileName;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNamingInternal;
import com.lordeTia.service.mirror.MirrorJobData;

import java.io.File;
import java.util.Optional;

public class IntermediaryFileFactory {

    private final IntermediaryFileConfig intermediaryFileConfig;
    /**
     * A fresh naming instance belongs to each factory; within one init call the only argument that
     * changes between getName calls is the loop index.
     */
    private final IntermediaryFileNaming intermediaryFileNaming = new IntermediaryFileNamingInternal();

    public IntermediaryFileFactory(IntermediaryFileConfig intermediaryFileConfig) {
        this.intermediaryFileConfig = intermediaryFileConfig;
    }

    public ImmutableList<IntermediaryFile> init(
            MirrorJobData jobData,
            int fileMaxRows,
            int dpThreadCount,
            IntermediaryFileNaming.Type type,
            Optional<String> sourceShard,
            boolean useCompression,
            IntermediaryFileNaming.Format format
    ) {
        // get appropriate number of intermediate files, we don't need more than is needed
        long fileCount = dpThreadCount;
        // Null or -1 skips the estimate, and the count stays at dpThreadCount. Example: a total of
        // 2500, fileMaxRows 1000 and 4 threads give ceil(2.5) = 3 files. A total of 0 gives 0
        // files here, which is raised to 1 below.
        Long totalToUpsert = jobData.getActivityLog().getTotalToUpsert();
        if (totalToUpsert != null && totalToUpsert != -1) {
            fileCount = Math.min(dpThreadCount, (int) Math.ceil((double) totalToUpsert / (double) fileMaxRows));
        }
        // we don't need more than dpThreadCount files
        fileCount = Math.min(fileCount, dpThreadCount);
        // we want at least 1 file
        fileCount = Math.max(fileCount, 1);

        Long syncId = jobData.getSync().getEntityId();
        // Resolved once; every file gets its own File object for this same directory.
        String tempDirForIntermediaryFiles = intermediaryFileConfig.getTemporaryDir().toFile().getAbsolutePath();
        ImmutableList.Builder<IntermediaryFile> intermediaryFiles = ImmutableList.builderWithExpectedSize((int) fileCount);
        for (int i = 0; i < fileCount; i++) {

            // The loop index goes into the name, so the files of one job differ only by index,
            // from 0 to fileCount - 1.
            IntermediaryFileName intermediaryFileName = intermediaryFileNaming.getName(
                    syncId,
                    jobData.getActivityLogId(),
                    i,
                    format,
                    !DatabaseType.useCompression(jobData.getMirrorDbType(), useCompression)
                            ? IntermediaryFileNaming.Compression.NONE
                            : IntermediaryFileNaming.Compression.GZIP,
                    type,
                    sourceShard
            );

            IntermediaryFile intermediaryFile = new IntermediaryFileInternal(
                    new File(tempDirForIntermediaryFiles),
                    intermediaryFileName,
                    fileMaxRows
            );

            intermediaryFiles.add(intermediaryFile);

        }

        return intermediaryFiles.build();
    }
}
