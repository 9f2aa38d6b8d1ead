/*
 * Resume files sit beside the data files, named with the sync id, an underscore and resume_.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import java.util.Optional;

/**
 * <syncId>_resume_s<shard>_<number>
 *
 * the s<shard>_ part is present only when a shard is given
 */
public class CloudDataFileResumeNamingInternal implements CloudDataFileResumeNaming {

    @Override
    public String getCommonPrefix(Long syncId) {
        return syncId + "_resume_";
    }

    @Override
    public Integer getNumber(String fileName) {
        // A null name counts as resume number 0.
        if (fileName == null) {
            return 0;
        }

        int dotIdxInSuffix = fileName.indexOf('.');
        // getName adds no extension, so a built name must get a dot-separated extension before it
        // can be parsed here.
        if (dotIdxInSuffix == -1) {
            throw new RuntimeException("Invalid name of a resume file: " + fileName);
        }

        int lastIdxOfUnderscore = fileName.lastIndexOf('_');

        try {
            // Reads between the last underscore and the first dot, so "42_resume_s1_7.csv" gives
            // 7. A non-numeric piece is rethrown as a RuntimeException.
            return Integer.valueOf(fileName.substring(lastIdxOfUnderscore + 1, dotIdxInSuffix));
        } catch (Exception e) {
            throw new RuntimeException("Invalid name of a resume file: " + fileName, e);
        }
    }

    @Override
    public String getName(Long syncId, Optional<String> shard, int number) {
        // Sync 42, shard "1" and number 7 give "42_resume_s1_7", and without a shard the name is
        // "42_resume_7".
        String shardStr = shard.map(s -> "s" + s + "_").orElse("");
        return getCommonPrefix(syncId) + shardStr + number;
    }
}
