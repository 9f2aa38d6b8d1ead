/*
 * Deletes local intermediary files. When the config asks to keep a local copy for debugging, each
 * file is first copied into the debug directory.
 */
package com.lordeTia.mirrordb.intermediaryFile;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntermediaryFileServiceImpl implements IntermediaryFileService {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final IntermediaryFileConfig intermediaryFileConfig;

    public IntermediaryFileServiceImpl(IntermediaryFileConfig intermediaryFileConfig) {
        this.intermediaryFileConfig = intermediaryFileConfig;
    }

    @Override
    public IntermediaryFileConfig getIntermediaryFileConfig() {
        return intermediaryFileConfig;
    }

    @Override
    public boolean delete(File intermediaryFile) {
        if(intermediaryFileConfig.keepLocalCopyForDebug()) {
            File targetFile = null;
            try {
                targetFile = new File(intermediaryFileConfig.getTemporaryDirForDebug().toFile(), intermediaryFile.getName());
                // If a copy with the same name already exists, the new copy gets a random UUID
                // suffix so the earlier debug copy is not overwritten.
                if(targetFile.exists()) {
                    targetFile = new File(intermediaryFileConfig.getTemporaryDirForDebug().toFile(), intermediaryFile.getName() + "_" + UUID.randomUUID());
                }
                logger.info("Copying intermediary file {} to {} for debugging purposes.", intermediaryFile.getAbsolutePath(), targetFile.getAbsolutePath());
                FileUtils.copyFile(intermediaryFile, targetFile);
            } catch (Exception e) {
                logger.info("Intermediary file: {}",  intermediaryFile.getAbsolutePath());
                logger.info("Target intermediary file: {}", targetFile != null ? targetFile.getAbsolutePath() : "null");
                logger.warn("Failed to create a copy of a local intermediary file for debugging. ", e);
            }
        }

        // deleteQuietly reports failure by returning false instead of throwing, and callers
        // receive that result.
        return FileUtils.deleteQuietly(intermediaryFile);
    }
}
