package com.lordeTia.service.mirror.db.syncToTmp;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

/**
 * Contract for deriving a temporary target name from sync id, target table, entity type, group
 * value and group count.
 */
public interface TmpTableName {
    String getName(Long syncId, String mirrorTargetDbTableName, SnowEntityDefinitionType type, Long groupByValue, Integer size);
}
