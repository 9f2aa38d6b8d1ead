/*
 * Sweeps the configured temporary directory and deletes intermediary files that belong to no
 * existing synchronization. clean lists the directory, takes each file's sync id from its name and
 * checks it against ExistingSyncIds. A new ExistingSyncIds is built on every run, so each check
 * reflects the synchronizations present at that time.
 */
package com.lordeTia.mirrordb.intermediaryFile;

import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNamingInternal;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.ObjectHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("intermediaryFilesCleanerForLocalFiles")
public class IntermediaryFilesCleanerImpl implements IntermediaryFilesCleaner {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private IntermediaryFileConfig intermediaryFileConfig;

    @Autowired
    private SynchronizationService synchronizationService;

    @Override
    public void clean() {
        if (!intermediaryFileConfig.isCleanupEnabled()) {
            logger.debug("Not running intermediary file cleaner because it is disabled.");
            return;
        }

        // A holder is used because the lambda below cannot assign a local counter. Only successful
        // deletes are counted.
        ObjectHolder<Integer> deletedCountHolder = new ObjectHolder<>(0);
        File synapseTmpDir = intermediaryFileConfig.getTemporaryDir().toFile();
        try {
            if (!synapseTmpDir.exists()) {
                logger.debug("Not running intermediary file cleaner because '{}' directory does not exist.", synapseTmpDir.getAbsolutePath());
                // This early return also skips the final "Finished" log line.
                return;
            }

            logger.info("Started.");

            ExistingSyncIds existingSyncIds = new ExistingSyncIds(synchronizationService);
            IntermediaryFileNamingInternal intermediaryFileNaming = new IntermediaryFileNamingInternal();

            // Files.list does not recurse, and its stream holds an open directory handle, hence
            // the try-with-resources. Subdirectories and their contents are left alone.
            try (Stream<Path> fileList = Files.list(synapseTmpDir.toPath())) {
                fileList.forEach(intermediaryFilePath -> {
                    if (!Files.isRegularFile(intermediaryFilePath)) {
                        return;
                    }
                    File intermediaryFile = intermediaryFilePath.toFile();
                    Long syncId = intermediaryFileNaming.getSyncId(intermediaryFile).orElse(null);
                    // A name from which no id can be parsed is treated like an unknown id, so any
                    // other file in this directory is deleted as well.
                    if(syncId == null || !existingSyncIds.exists(syncId)) {
                        if (FileUtils.deleteQuietly(intermediaryFile)) {
                            deletedCountHolder.setValue(deletedCountHolder.getValue() + 1);
                            logger.info("Deleted intermediary file: {}", intermediaryFile.getName());
                        }
                    }
                });
            }
        } catch (Exception e) {
            logger.warn("Failed to cleanup intermediary CSV files in {}.", synapseTmpDir.getAbsolutePath(), e);
        }

        logger.info("Finished cleaning up local intermediary files. Files deleted: {}", deletedCountHolder.getValue());
    }

}
