/*
 * Names a sync's resume files from sync id, optional shard and number, and reads the number back.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import java.util.Optional;

public interface CloudDataFileResumeNaming {
    public static final String BEAN_NAME = "embeddedCloudDataFileResumeNaming";
    String getCommonPrefix(Long syncId);
    Integer getNumber(String fileName);
    String getName(Long syncId, Optional<String> shard, int resume);
}
