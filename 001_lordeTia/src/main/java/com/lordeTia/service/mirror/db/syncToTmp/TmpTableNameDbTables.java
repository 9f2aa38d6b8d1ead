package com.lordeTia.service.mirror.db.syncToTmp;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

/**
 * Names the temporary database table of a sync: "tmp_" and the sync id, plus the group value when
 * the sync writes several tables (e.g. sync 12 with 3 tables, group 40: "tmp_12_40"). The name does
 * not carry the target table name, so it stays short for every database's identifier limit.
 */
public class TmpTableNameDbTables implements TmpTableName {

    private static final String PREFIX = "tmp_";

    @Override
    public String getName(Long syncId, String mirrorTargetDbTableName, SnowEntityDefinitionType type, Long groupByValue, Integer size) {
        if (size <= 1) {
            return PREFIX + syncId;
        }

        return PREFIX + syncId + "_" + groupByValue;
    }
}
