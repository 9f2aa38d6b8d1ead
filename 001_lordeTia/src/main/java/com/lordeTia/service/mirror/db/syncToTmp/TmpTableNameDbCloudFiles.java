/*
 * Names the temporary target for a sync as a cloud file prefix obtained from CloudDataFileNaming.
 * When there is more than one group, a per-group folder is appended.
 */
package com.lordeTia.service.mirror.db.syncToTmp;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;

public class TmpTableNameDbCloudFiles implements TmpTableName {

    private final CloudDataFileNaming cloudDataFileNaming;

    public TmpTableNameDbCloudFiles(CloudDataFileNaming cloudDataFileNaming) {
        this.cloudDataFileNaming = cloudDataFileNaming;
    }

    @Override
    public String getName(Long syncId, String mirrorTargetDbTableName, SnowEntityDefinitionType type, Long groupByValue, Integer size) {
        CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(syncId, mirrorTargetDbTableName, type);
        final String commonPrefix = cloudDataFileNaming.getCommonPrefix(syncInfo);

        // size is unboxed here, so it must not be null. Example: size 1 returns the prefix alone;
        // size 3 with groupByValue 7 returns prefix + "7/".
        if (size <= 1) {
            return commonPrefix;
        }

        return commonPrefix + groupByValue + "/";
    }
}
